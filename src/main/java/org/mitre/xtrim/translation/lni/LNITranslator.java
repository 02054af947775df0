/*
 * Translates text in either direction between two fixed languages over two NetTranslator
 * connections to the configured host and port, one per direction, each logged in with its own user
 * and password from the Properties. For each request it picks the connection by source language,
 * prepares it with the configured dictionary, pauses its stream watching, asks for a translation
 * with a 5000 ms limit and takes the reply header as the result. Each call's duration is recorded
 * in TranslatorStatus as a success or failure, and init must run before translate is called on a
 * supported pair.
 */
package org.mitre.xtrim.translation.lni;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.xtrim.translation.GenericTranslator;
import org.mitre.xtrim.translation.TranslatorStatus;

/*
LOCALIZATION NOTES: never make assumptions about default character encodings. You need to specify
the encoding you want to use all the time.
*/
public class LNITranslator implements GenericTranslator
{
	private static final String KOREAN="";
	private static final String ENGLISH="";

	public static final String RES_HOST         ="";
	public static final String RES_PORT			="";
	public static final String RES_USER			="";
	public static final String RES_PASS			="";
	public static final String RES_USER2        ="";
	public static final String RES_PASS2		="";
	public static final String RES_LEGACY		="lni.legacyProtocol";
	public static final String RES_DICTIONARY   ="lni.dictionary"; // default translation dictionary

	private NetTranslator e2k=null;
	private NetTranslator k2e=null;

	/**
	 * Used for every getReady call; init replaces it with the RES_DICTIONARY property, falling
	 * back to Military.
	 */
	private String dictionary="Military";

	private Logger logger;

	private TranslatorStatus stats;
	
	public LNITranslator(Properties props)
	{
		logger=Logger.getLogger(LNITranslator.class.getName());
		stats=new TranslatorStatus(this);
		init(props);
	}

	/**
	 * Leaves both connections null, so init must follow before any supported pair is translated.
	 */
	public LNITranslator()
	{
		logger=Logger.getLogger(LNITranslator.class.getName());
		stats=new TranslatorStatus(this);
	}

	public String translate(String startLang, String endLang, String content)
	{
		String result="";

		long time=System.currentTimeMillis();
		if(isSupportedPair(startLang,endLang))
		{
			NetTranslator nt=null;
			boolean ready=false;
			String encoding=null;
			if(startLang.equalsIgnoreCase(ENGLISH))
			{
				nt=e2k;
				ready=e2k.getReady(NetTranslator.EN2KR_STRING,dictionary);
				encoding="";
			}
			else
			{
				nt=k2e;
				ready=k2e.getReady(NetTranslator.KR2EN_STRING,dictionary);
				encoding=LNIMessage.UTF8;

			}

			if(ready)
			{
				LNIMessage r;
				try
				{
					nt.watchStream(false); // tell the worker to take a nap.
					r=nt.requestTranslation(content,5000L);
					// Only a SEND_TRANS reply supplies a result; any other type leaves result
					// empty and is counted as a failure.
					if(r.getMessageType()==LNIMessage.SEND_TRANS)
					{
						result=r.getHeader(encoding);
					}
					nt.watchStream(true); // wake the worker up again.
				}
				catch(IOException ioe)
				{
					// On an IOException the watcher is not switched back on; disconnect(false) is
					// called instead.
					logger.log(Level.SEVERE,"Error while getting LNI translation.",ioe);
					nt.disconnect(false);
				}
			}
		}
		time=System.currentTimeMillis()-time; // calculate the duration
		// An empty string counts as failure whatever its cause, including an unsupported pair or
		// an empty translation from the server.
		if("".equals(result))
		{
			result="";
			stats.failure(0,time);
		}
		else
		{
			stats.success(0,time);
		}
		return result;
	}

	public boolean isWillingToTranslate(String startLang, String endLang, String content)
	{
		return isSupportedPair(startLang,endLang);
	}

	private boolean isSupportedPair(String startLang, String endLang)
	{
		if(   (ENGLISH.equalsIgnoreCase(startLang)  && KOREAN.equalsIgnoreCase(endLang))
		 	||(KOREAN.equalsIgnoreCase(startLang) && ENGLISH.equalsIgnoreCase(endLang)))
			return true;
		return false;
	}

	public String getTranslatorName()
	{
		return "LNITranslator";
	}

	public TranslatorStatus getStatus(){ return stats; }

	public void init(Properties props)
	{
		String h=props.getProperty(RES_HOST);
		// Port defaults to 8016; a non-numeric value makes parseInt throw NumberFormatException
		// out of init and the constructor.
		String portS=props.getProperty(RES_PORT,"8016");
		int port=Integer.parseInt(portS);
		String u1=props.getProperty(RES_USER);
		String u2=props.getProperty(RES_USER2);
		String p1=props.getProperty(RES_PASS);
		String p2=props.getProperty(RES_PASS2);
		dictionary=props.getProperty(RES_DICTIONARY,"Military");
		// Only a case-insensitive true enables legacy mode; a missing or other value gives false.
		boolean legacy=Boolean.valueOf(props.getProperty(RES_LEGACY,"false")).booleanValue();

		e2k=new NetTranslator(h, port, u1, p1,legacy);
		k2e=new NetTranslator(h, port, u2, p2,legacy);

		logger.log(Level.SEVERE,"BROKEN! BROKEN! You don't want to use me "+getClass().getName()+" because I'm all broken for multithreaded operations. I'm warning you!");
	}

	private void startTranslator(NetTranslator t, String direction, String dictionary)
	{
		boolean good=t.getReady(direction,dictionary);
		if(good)
			logger.log(Level.INFO,"LNI translator ready ("+direction+")");
		else
			logger.log(Level.SEVERE,"LNI translator failed to start ("+direction+")");
	}

	private static final String[][] languagePairs=
	{
		{ENGLISH,KOREAN},
		{KOREAN,ENGLISH}
	};
	public String[][] getSupportedLanguagePairs(){ return languagePairs; }
}
