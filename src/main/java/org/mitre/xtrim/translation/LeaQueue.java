/*
 * Runs incoming translation messages on a pooled executor and turns each one into a reply that the
 * result sender delivers. The constructor reads "leaqueue."-prefixed properties through initProps,
 * builds the executor's channel and pool from them, and passes timeout, cache and pruning settings
 * to TranslationRequest's static setters. add wraps each message in a Task, which either lists the
 * translator's supported pairs or translates the body, going through English when MultiTranslator
 * says pivoting is needed. Tasks share msgCount and time under the queue's lock, and
 * getTranslationInfo reports them.
 */
package org.mitre.xtrim.translation;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.mitre.xtrim.session.TranslationParameters;
import org.mitre.xtrim.smackx.packet.TranslationRequestInfo;

public class LeaQueue implements TranslationParameters {

	public static final String LEAQUEUE_PREFIX = "leaqueue";

	public static final String BUFFERSIZE = "buffersize";

	public static final String MINPOOL = "minpool";

	public static final String MAXPOOL = "maxpool";

	public static final String KEEPALIVE = "keepalive";

	public static final String CREATETHREADS = "createthreads";

	public static final String TIMEOUT = "timeout";

	public static final String CACHESIZE = "cachesize";

	public static final String DELETEERROR = "delete_errors";

	public static final String PRUNETYPE = "prune_type";

	public static final String SINGLECACHE = "useSingleCache";

	public static final String ALL_ENGINES = "*";

	private Properties props;

	private PooledExecutor executor;

	private TranslationResultSender translationSender;
	
	private GenericTranslator translator;

	/**
	 * Zero or less selects an unbounded LinkedQueue; a positive value selects a BoundedBuffer of
	 * that capacity.
	 */
	private int buffersize = -1;

	private int minpool = 5;

	/**
	 * Zero or less keeps PooledExecutor's own maximum pool size.
	 */
	private int maxpool = -1;

	private int keepalive = 0;

	private int createthreads = 0;

	private int timeout = 10 * 1000;

	private int cachesize = 1000;

	private boolean deleteErrors = true;

	private String pruneType = "age";

	/** number of messages handled since last "info" */
	private int msgCount = 0;

	/** amount of time spent in messages since last "info" */
	private long time = 0;

	private Logger logger;
	private boolean singleCache;

	private static int cacheSize = 1000;

	private static int cacheHits = 0, cacheSwaps = 0;

	private static TreeSet translationSet = new TreeSet();

	protected static final double DEFAULT_LOAD = 0.75;

	public LeaQueue(TranslationResultSender translationSender, GenericTranslator translator, Properties props) {
		logger = Logger.getLogger(LeaQueue.class.getName());
		singleCache = true;
		logger.setLevel(Logger.global.getLevel());
		this.translationSender = translationSender;
		this.translator = translator;
		this.props = props;
		// Must run before the channel and pool are built, because the branches below read the
		// fields it fills.
		initProps();
		Channel channel;
		if (buffersize <= 0) {
			channel = new LinkedQueue();
		} else {
			channel = new BoundedBuffer(buffersize);
		}
		if (maxpool <= 0) {
			executor = new PooledExecutor(channel);
		} else {
			executor = new PooledExecutor(channel, maxpool);
		}
		if (minpool > 0) {
			executor.setMinimumPoolSize(minpool);
		}
		if (keepalive != 0) {
			executor.setKeepAliveTime(keepalive);
		}
		if (createthreads != 0) {
			executor.createThreads(createthreads);
		}
		// These are static calls on TranslationRequest, so they configure that class rather than
		// this queue instance.
		TranslationRequest.setTimeout(timeout);
		TranslationRequest.setCacheSize(cachesize);
		TranslationRequest.setDeleteErrors(deleteErrors);
		// Only "age", in any case, prunes by age. Every other string prunes by use.
		TranslationRequest.setPruneType(pruneType.equalsIgnoreCase("age")
				? TranslationRequest.PRUNE_BY_AGE : TranslationRequest.PRUNE_BY_USE);
		// singleCache starts true, so the setter is called only when the property is explicitly
		// false.
		if (!singleCache) {
			TranslationRequest.setSingleCacheModel(false);
		}

	}

	/**
	 * Each setting falls back to the field's current value when the property is absent, but a
	 * malformed integer becomes -1. For example, a minpool of "x" yields -1, so no minimum pool
	 * size is set.
	 */
	protected void initProps() {
		String logLevel = props.getProperty(Wrapper.RES_LOGLEVEL);

		if( logLevel != null )
		{
			try {
				Level level = Level.parse(logLevel);
				logger.setLevel(level);
			}
			catch (IllegalArgumentException e) {
				logger.log(Level.SEVERE, "Unknown log level: " + logLevel, e);
			}
		}

		buffersize = getResourceInt(BUFFERSIZE, buffersize);//-1

		minpool = getResourceInt(MINPOOL, minpool);//5
		maxpool = getResourceInt(MAXPOOL, maxpool);//-1
		keepalive = getResourceInt(KEEPALIVE, keepalive);//0
		createthreads = getResourceInt(CREATETHREADS, createthreads);//0

		timeout = getResourceInt(TIMEOUT, timeout);//10*1000
		cachesize = getResourceInt(CACHESIZE, cachesize);//1000
		deleteErrors = getResourceBoolean(DELETEERROR, deleteErrors);//true
		pruneType = getResourceString(PRUNETYPE, pruneType);//"age"
		singleCache = getResourceBoolean(SINGLECACHE, singleCache);
	}

	/**
	 * Loops until the executor accepts the task, so an interrupt during execute is swallowed and
	 * the hand-off is retried rather than the message being dropped.
	 */
	public void add(Message m) {
		while (true) {
			try {
				executor.execute(new Task(m));
				break;
			} catch (InterruptedException e) {
			}
		}
	}

	protected class Task implements Runnable {
		protected Message m;

		public Task(Message m) {
			this.m = m;
		}

		/**
		 * Here lies the code which does the actual work.
		 * 
		 */
		public void run() {
			long start = System.currentTimeMillis();
			// Tasks run on several executor threads at once, so the counters change under a lock.
			synchronized (LeaQueue.this) {
				++msgCount;
			}
			// The roles are swapped so that the reply goes back to the requester and appears to
			// come from the address the request was sent to.
			String from = m.getTo();
			String to = m.getFrom();
			Message rm = null;

			// Any other message type leaves rm null, so nothing is sent, but it still counts
			// toward msgCount and time.
			if (m.getType() == Message.Type.NORMAL) {
				rm = new Message(to, Message.Type.NORMAL);
				rm.setFrom(from);
				rm.setThread(m.getThread());
				TranslationRequestInfo requestInfo = 
					(TranslationRequestInfo) m.getExtension("x", "jabber:x:translation");
				logger.log(Level.FINEST, "LeaQueue.Task.Run is handling:\n" + m.toXML());
				if (requestInfo != null) {
					String body = m.getBody();
					String dstLang = requestInfo.getLanguage();
					if (dstLang == null || body == null) {
						// No target language or body: reply with the supported pairs
						logger.log(Level.FINEST
								, "Request for supported pairs from: " + to);
						requestInfo.setLanguage(null);
						rm.addExtension(requestInfo);
						// Each pair becomes one line. For example, {{"en","fr"},{"fr","de"}}
						// yields the body "en fr\nfr de\n", and a null array yields an empty body.
						String[][] mpairs = translator.getSupportedLanguagePairs();
						StringBuffer pairs = new StringBuffer();
						if (mpairs != null) {
							for (int i = 0; i < mpairs.length; i++) {
								pairs.append(mpairs[i][0]).append(' ').append(
										mpairs[i][1]).append('\n');
							}
						}
						rm.setBody(pairs.toString());
					}
					else {					
						logger.log(Level.FINER
								, "Translation request from " + to);
						String srcLang = m.getXmlLang();
						String res;
						String pivot = body;
						String pivotLang = srcLang;
						boolean pivoted = false;
						// For example, with srcLang "ar" and dstLang "ja" needing a pivot, the
						// first call translates ar to en, and the second translates that English
						// text to ja.
						if (MultiTranslator.needsPivoting(srcLang, dstLang)) {
							pivotLang = "en";
							pivot = TranslationRequest.doTranslationRequest(
									srcLang, pivotLang, pivot, translator);
							pivoted = true;
						}
						res = TranslationRequest.doTranslationRequest(
								pivotLang, dstLang, pivot, translator);
						if( logger != null )
						{
							logger.log( Level.INFO
								       , "Translation for (" + to + "): "
							           + srcLang +">"+ dstLang
							           + " " + body +">"+ res
							          );
						}							           
						requestInfo.setLanguage(srcLang);
						rm.addExtension(requestInfo);
						// The comparison is by reference, so only the GenericTranslator.ERROR
						// instance itself counts as failure. In that case the reply carries a 500
						// error and no body.
						if (res == GenericTranslator.ERROR) {
							XMPPError error= new XMPPError(500, FAILURE);
							rm.setError(error);
							rm.setBody(null);
						} else {
							rm.setXmlLang(dstLang);
							rm.setBody(res);
							if (pivoted) {
								// A pivoted reply also carries the intermediate English text as a
								// second body under the pivot language.
								rm.setBody(pivotLang, pivot);
							}
						}						
					}
				}
			}

			synchronized (LeaQueue.this) {
				time += System.currentTimeMillis() - start;
			}
			if (rm != null) {
				translationSender.sendResult(rm);
			}
		}
	}

	/**
	 * Return a String property.
	 * 
	 */
	String getResourceString(String key, String def) {
		String ans = props.getProperty(LEAQUEUE_PREFIX + "." + key);
		return ans == null ? def : ans;
	}

	/**
	 * Return an int property.
	 * 
	 */
	int getResourceInt(String key, int def) {
		// A non-numeric value returns -1, not the default. For example, "abc" yields -1.
		String s = getResourceString(key, Integer.toString(def));
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Return the boolean property retrieved from the resource.
	 * 
	 */
	boolean getResourceBoolean(String key, boolean def) {
		String b = getResourceString(key, Boolean.toString(def));
		// Only "true", in any case, gives true; any other string gives false.
		return Boolean.valueOf(b).booleanValue();
	}

	/**
	 * Returns the translation information.
	 * 
	 */
	public synchronized String getTranslationInfo() {
		// For example, 4 messages in 100 ms report an average of 25.0 milliseconds per message.
		if (msgCount == 0 || time == 0)
			return "I haven't handled any translation requests yet.";
		return "I have processed " + msgCount + " messages in "
				+ time + " milliseconds for an average of " 
				+ (((float)time)/msgCount) + " milliseconds per message.";
		
	}

}
