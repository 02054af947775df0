package org.mitre.xtrim.translation.lni;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetTranslator implements LNIMessageListener {

	// shared
	public static final String EN2KR_STRING = "EN-US/KO-KR";
	public static final String KR2EN_STRING = "KO-KR/EN-US";
	
	public static final long NO_RETURN_READ = -10L;
	
	
	// for request translation messages... direction of the translation
	public static final int EN2KR = 0x10000000;  
	public static final int KR2EN = 0x20000000;

	// format
	public static final int HTML = 0x01000000; // how the incoming material is formatted

	// encoding format
	public static final int UNICODE = 0x00100000;
	
	/**
	 * The Logger that we want to use.
	 */
	Logger logger = null;

	public static final LNIMessage DISCONNECT = new LNIMessage(LNIMessage.UNSET);

	String host;
	String user;
	String pass;
	String dictionaryString = "";
	int port;

	DataOutputStream out = null;
	DataInputStream in = null;

	boolean oldStyle = false;

	boolean done = false;
	boolean ready = false;

	private String language;

	Vector listeners = new Vector();

	MessageLoop loop;

	Socket s;

	public NetTranslator(String host, int port, String user, String pass,
			boolean oldStyle) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.oldStyle = oldStyle;
		addLNIMessageListener(this); // answers the server's alive queries
	}

	/**
	 * Connects, authenticates and sets the language; returns whether the
	 * translator is ready.
	 */
	public boolean getReady(String language, String dictionary) {
		if (ready)
			return ready; // we love ourselves already...
		LNIMessage r = null;
		this.language = language;
		try {
			connect();
			r = authenticate(2000L);
			if (r.getMessageType() != LNIMessage.SEND_ACKNOWLEDGE_AC) {
				disconnect(false);
				this.ready = false;
				return ready;
			}
			String ack = new StringBuffer().append(r.getHeader()).append(
					"//CLIENT").toString();
			r = sendClientAcknowledgement(ack, 2000L);
			if (r.getMessageType() != LNIMessage.SEND_ALLOWCONNECT) {
				disconnect(false);
				this.ready = false;
				return ready;
			}

			r = queryServer(2000L);

			r = setLanguage(language, 2000L);

			r = requestAlive(2000L);

			if(dictionary !=null) {
				dictionaryString = new StringBuffer().append(user).append(",").append(dictionary).toString();
			} else {
				dictionaryString = user;
			}
			
			if (r.getMessageType() != LNIMessage.SEND_ALIVE) {
				System.out.println("Hm. Looking for send alive?");
				try {
					r = readMessage(10000L);
				} catch (InterruptedIOException iioe) {
					System.out.println("Timed out looking for it.");
				}
			}
			// done!
			ready = true;
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			ready = false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// a step after connect failed: close the socket and stop the message loop
			if (s != null && !s.isClosed())
				disconnect(false);
			ready = false;
		}
		return ready;
	}

	/**
	 * main, for testing only
	 */
	public static void main(String[] args) {
		try {
			if (args.length < 4) {
				return;
			}
			boolean oldStyle = false;
			if (args.length > 4) {
				if (args[4].equalsIgnoreCase("yes")) {
					oldStyle = true;
				}
			}
			NetTranslator translator = new NetTranslator(args[0], Integer
					.parseInt(args[1]), args[2], args[3], oldStyle);
			LNIMessage response = null;

			String dictionary = "Military";
			boolean tReady = translator.getReady(NetTranslator.EN2KR_STRING,
					dictionary);
			if (!tReady) {
				System.out.println("Couldn't prepare translator");
				return; // don't do anything
			}

			String tLine = "hi! \nhow are you?!\n I hope you're well.\n";

			// English to Korean
			response = translator.requestTranslation(tLine, 20000L);

			String translation2 = response.getHeader("EUC-KR");
			System.out.println(new StringBuffer().append("en=>ko | ")
					.append(tLine).append("=>").append(translation2));

			translator.disconnect(true);
			// there is a grace period
			System.out.println("Pausing to let our old connection die");
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException ie) {

			}
			// try again with other direction ...
			tReady = translator.getReady(NetTranslator.KR2EN_STRING, dictionary);
			if (!tReady) {
				System.out.println("Couldn't prepare translator");
				return; // don't do anything
			}

			response = translator.requestTranslation(translation2, 20000L);

			System.out.println(new StringBuffer().append("ko=>en | ").append(
					translation2).append("=>").append(
					response.getHeader()));
			translator.disconnect(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a listener
	 */
	public void addLNIMessageListener(LNIMessageListener listener) {
		if (listeners.contains(listener)) {
			return; // not added
		}
		listeners.add(listener);
	}

	/**
	 * Fires a LNIMessageEvent
	 */
	private void fireLNIMessageEvent(LNIMessage msg) {
		// take a snapshot of the listeners,
		// and let other threads modify it if they want
		// as we call them
		Iterator i = ((Vector) listeners.clone()).iterator();

		while (i.hasNext()) {
			LNIMessageEvent e = new LNIMessageEvent(this,
					(LNIMessage) msg.clone());
			// call the listeners
			LNIMessageListener l = (LNIMessageListener) i.next();
			// each listener is notified in its own thread

			new Thread() {
				public void run() {
					l.messageReceived(e);
				}
			}.start();
		}
	}

	/**
	 * Initiates a connection
	 */
	public void connect() throws UnknownHostException, IOException {
		s = new Socket(host, port);
		done = false; // reset after an earlier disconnect, so that the new loop runs
		out = new DataOutputStream(s.getOutputStream());
		in = new DataInputStream(s.getInputStream());
		loop = new MessageLoop(this, this, in);
	}

	/**
	 * Sends a disconnect signal.
	 */
	public void disconnect(boolean requestDisconnect) {
		ready = false;
		LNIMessage m = new LNIMessage(LNIMessage.SEND_CLOSE);
		if (requestDisconnect) {
			m.setMType(LNIMessage.REQ_CLOSE);
		}
		LNIMessage r = new LNIMessage(LNIMessage.UNSET); // requires no type in order to read

		try {
			m.writeMessage(out);
			if (requestDisconnect) {
				r.read(in, 5000L);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			// close all streams
			s.close();
			out.close();
			in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		die();
	}

	/**
	 * Authenticates the client with the server.
	 */
	public LNIMessage authenticate(long responseTimeout) throws IOException,
			InterruptedIOException {
		debug("authenticate()");
		String one;
		String two;
		LNIMessage m = new LNIMessage(LNIMessage.SEND_LOGON);
		// get login username in ok place
		// this may or may not matter

		/*
		 * Username and Password. Reversed unless old style.
		 */

		if (oldStyle) {
			one = this.user;
			two = this.pass;
		} else {
			one = this.pass;
			two = this.user;
		}

		byte[] b = one.getBytes();
		if (b.length > 16) {
			one = new String(b, 0, 16);
		} else if (b.length < 16) {
			// pad the user name with zeros :( (a new array holds zeros)
			byte[] b2 = new byte[16];
			System.arraycopy(b, 0, b2, 0, b.length);
			one = new String(b2, 0, 16);
		}
		m.setHeader(one.getBytes(), false);
		m.add(two);
		m.writeMessage(out);
		return readMessage(responseTimeout);
	}

	/**
	 * Read message with the stream at a given timeout.
	 */
	private LNIMessage readMessage(long timeout) throws InterruptedIOException,
			IOException {
		if(timeout == NO_RETURN_READ) {
			return null; // we don't check or care
		}
		LNIMessage r = new LNIMessage(LNIMessage.UNSET);
		r.read(in, timeout);
		debug(new StringBuffer().append("server->client: ").append(
				r.getMessageType()).toString());
		return r;
	}

	/**
	 * Sends a client acknowledgement.
	 */
	public LNIMessage sendClientAcknowledgement(String ack, long timeout)
			throws IOException, InterruptedIOException {
		LNIMessage m = new LNIMessage(LNIMessage.SEND_ACKNOWLEDGE_CA);
		m.setHeader(ack);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Queries the server.
	 */
	public LNIMessage queryServer(long timeout) throws IOException,
			InterruptedIOException {
		LNIMessage m = new LNIMessage(LNIMessage.REQ_SVRINFO);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Sets the language
	 */
	public LNIMessage setLanguage(String lang, long timeout)
			throws IOException, InterruptedIOException {
		LNIMessage m = new LNIMessage(LNIMessage.SEND_CLIENT_INFO);
		// pretty much fixed, no? ...
		m.setHeader("UNIX CLIENT");
		m.add(lang);
		m.add("YES");
		m.add("01.00.00");
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Requests an alive from the server
	 */
	public LNIMessage requestAlive(long timeout) throws IOException,
			InterruptedIOException {
		LNIMessage m = new LNIMessage(LNIMessage.REQ_ALIVE);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Requests a translation from the server.
	 */
	public LNIMessage requestTranslation(String text, long timeout)
			throws IOException, InterruptedIOException {
		// language combination
		// dictionary, blank word
		// text
		LNIMessage m = new LNIMessage(LNIMessage.REQ_TRANS);
		
		if (!text.endsWith("\n")) {
			text = new StringBuffer().append(text).append("\n").toString();
		}

		m.setHeader(language);
		byte[] blank = new byte[4];
		m.add(dictionaryString);
		m.add(blank, true);
		m.add(text);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Sends an untyped message and reads the response.
	 */
	private LNIMessage skel(long timeout) throws IOException,
			InterruptedIOException {
		LNIMessage m = new LNIMessage(LNIMessage.UNSET);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Checks the LN server.
	 */
	public LNIMessage checkServer(long timeout) throws IOException,
			InterruptedIOException {

		LNIMessage m = new LNIMessage(LNIMessage.REQ_ALIVE);
		// 0x00 0x00 0x00 0x00
		byte[] b = new byte[4];
		m.setHeader(b, true);
		m.writeMessage(out);
		return readMessage(timeout);
	}

	/**
	 * Turns watching of the incoming stream on or off.
	 */
	public void watchStream(boolean watch) {
		loop.watchStream(watch);
	}

	/**
	 * Debugs the message fully to and prefixed with the string provided.
	 */
	private void debug(String pre, LNIMessage m)
			throws UnsupportedEncodingException {
		debug(pre, m, LNIMessage.UTF8);
	}

	/**
	 * Debugs the message to a given encoding
	 */
	private void debug(String pre, LNIMessage m, String encoding)
			throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (m == null)
			return;
		sb.append(new StringBuffer().append(pre).append(" type= ").append(
				m.getMessageType()).toString());
		sb.append(new StringBuffer().append(pre).append(
				" as strings\n\tHeader: ").append(m.getHeader(encoding))
				.toString());

		String[] s = null;
		try {
			s = m.getItems(encoding);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return;
		}
		for (int i = 0; i < s.length; i++) {
			sb.append(new StringBuffer().append("\tItem: ").append(s[i])
					.toString());
		}

		if(logger!=null) {
			logger.log(Level.FINEST,sb.toString());
		}
	}

	private void debug(String line) {
		if(logger!=null) {
			logger.log(Level.FINEST,line);
		}
	}
	
	/**
	 * Sets the logger
	 */
	public void setLogger(Logger l) {
		this.logger = l;
		LNIMessage.setLogger(l);
	}
	
	/**
	 * Returns the logger
	 */
	public Logger getLogger() {
		return this.logger;
	}
	
	/**
	 * Kills any loop threads in the translator.
	 */
	public void die() {
		done = true;
		loop.interrupt();
	}

	/**
	 * What to do when we receive a message.
	 */
	public void messageReceived(LNIMessageEvent event) {
		LNIMessage m = event.getMessage();
		if (m.getMessageType() == LNIMessage.REQ_ALIVE) {
			// answer the alive query
			LNIMessage r = new LNIMessage(LNIMessage.SEND_ALIVE);
			try {
				r.writeMessage(out);
			} catch (IOException ioe) {
				disconnect(false); // the connection is broken
			}
		}
	}

	/**
	 * Separate thread to listen to our stream.
	 */
	private static class MessageLoop extends Thread {
		NetTranslator parent;
		DataInputStream in;
		volatile boolean reading;
		final NetTranslator owner;

		public MessageLoop(NetTranslator translator, NetTranslator parent,
				DataInputStream in) {

			this.owner = translator;

			reading = false;
			this.parent = parent;
			this.in = in;
			this.start();
		}

		/**
		 * Turns reading on or off. It waits for a message that the loop is reading, so that no
		 * two threads read the stream.
		 */
		public synchronized void watchStream(boolean flag) {
			reading = flag;
			if (reading)
				owner.debug("Now watching the stream for the translator");
			else
				owner.debug("No longer watching the stream for the translator.");
		}

		public void run() {
			// let's run until our parent tells us to stop
			try {
				long last = System.currentTimeMillis();
				owner.debug("MessageLoop is now running.");
				while (!parent.done) {
					if (!reading) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							// do nothing
						}
						continue;
					}
					int avail = in.available();
					if (System.currentTimeMillis() - last > 30000L) {
						last = System.currentTimeMillis();
					}
					if (avail > 3) {
						LNIMessage m = new LNIMessage(LNIMessage.UNSET);
						synchronized (this) {
							if (!reading)
								continue; // watching was turned off meanwhile
							m.read(in);
						}
						parent.fireLNIMessageEvent(m);

					} else {
						try {
							Thread.sleep(50L);// stall
						} catch (InterruptedException ie) {
							// do nothing
						}
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}
}
