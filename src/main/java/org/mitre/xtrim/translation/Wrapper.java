/*
 * Runs a translation client: it reads credentials and a translator class name from a Properties
 * object, logs into an XMPP server, and passes normal-type messages from other addresses to a
 * LeaQueue built around the loaded GenericTranslator. Results leave through sendResult, which
 * sends each packet on its own PacketSender thread. Chat-type messages get a status reply giving
 * uptime and translator status. A PingThread messages the client's own address in a loop and logs
 * a warning for unanswered pings. init must run before go, because go uses the host, service and
 * credentials that init reads; closed connections end the process through exit.
 */
package org.mitre.xtrim.translation;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.mitre.xtrim.smackx.provider.TranslationRequestInfoProvider;

public class Wrapper implements PacketListener, TranslationResultSender, ConnectionListener {
    /**
     * Process exit codes: init, processPacket and connectionClosedOnError pass these to exit, and
     * main passes NO_PROPERTIES straight to System.exit.
     */
    public static final int NO_CONFIG = 10;
    public static final int MISSING_LPH = 11;
    public static final int NO_CONNECT = 12;
    public static final int NO_TRANSLATOR = 13;
    public static final int CONNECTION_LOST = 14;
    public static final int NO_PROPERTIES = 15;
    public static final int COULDNT_QUEUE = 16;

    /**
     * Property keys read by init; main fills in login, password and host when they are missing.
     * The socket debug key starts with translatorClient rather than translationClient, so a
     * properties file must use that spelling.
     */
    public static final String RES_LOGIN = "translationClient.login";
    public static final String RES_PASS = "translationClient.pass";
    public static final String RES_HOST = "translationClient.host";
    public static final String RES_SERVICE = "translationClient.service";
    public static final String RES_TRANSLATOR = "translationClient.translator";
    public static final String RES_LOGLEVEL = "translationClient.loglevel";
    public static final String RES_DEBUG_SOCKETS = "translatorClient.debug_sockets";

    private GenericTranslator translator = null;
    private LeaQueue queue = null;
    /**
     * Creation time in milliseconds; getStatus subtracts it from the current time to report
     * uptime.
     */
    private long time = System.currentTimeMillis();
    private Properties props;
    Logger logger;

    private String login;
    private String pass;
    private String host;
    private String service;

    /**
     * Stays null until go builds the connection; exit checks for null because init can call it
     * before any connection exists.
     */
    XMPPConnection xc = null;
    private PacketCollector collector = null;
    static final String VERBOSE_KEY = "translationClient.verbose";

    /**
     * Runs init and then go, so constructing a Wrapper loads the translator, connects and logs in;
     * a failure in init goes through exit.
     */
    public Wrapper(Properties props) {
        this.props = props;
        init();
        go();
    }

    protected void init() {
        // Nothing in init can be read without properties; exit ends the process with NO_CONFIG
        // unless XMPPConnection.DEBUG_ENABLED is set.
        if (props == null) {
            exit(NO_CONFIG);
        }

        // init logger
        logger = Logger.getLogger(Wrapper.class.getName());
        String ll = props.getProperty(RES_LOGLEVEL);
        if (ll != null) {
            try {
                // Level.parse accepts a level name such as FINE or a number; anything else throws
                // IllegalArgumentException, which is logged below and leaves both loggers at their
                // previous levels.
                Level l = Level.parse(ll);
                logger.setLevel(l);
                //root logger should be set to same level as translator logger
                Logger.getLogger("").setLevel(l);
                logger.log(Level.INFO, new StringBuffer("Log level set to ").append(logger.getLevel()).toString());
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, new StringBuffer("Unknown log level: ").append(ll).toString(), iae);
            }
        }

        // Boolean.valueOf is true only for the string true in any letter case, so a missing key
        // leaves debugging off; turning it on also makes exit skip System.exit.
        if (Boolean.valueOf(props.getProperty(RES_DEBUG_SOCKETS)).booleanValue()) {
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
            XMPPConnection.DEBUG_ENABLED = true;
            logger.log(Level.INFO, "configured to debug sockets");
        }

        // get connection properties
        login = props.getProperty(RES_LOGIN);
        pass = props.getProperty(RES_PASS);
        host = props.getProperty(RES_HOST);
        service = props.getProperty(RES_SERVICE);
        // Host and service stand in for each other when only one is set: host=example.org with no
        // service gives service=example.org, and the reverse also holds.
        if (service == null && host != null) {
            service = host;
        }
        if (host == null && service != null) {
            host = service;
        }

        // Checked after that defaulting, so MISSING_LPH comes only from a missing login, a missing
        // password, or neither host nor service being set.
        if (login == null || host == null || pass == null || service == null) {
            exit(MISSING_LPH);
        }
        // load translator
        String transClass = props.getProperty(RES_TRANSLATOR);

        if (transClass == null) {
            logger.log(Level.SEVERE, "no translator property set");
            exit(NO_TRANSLATOR);
        }
        try {
            // The named class needs an accessible no-argument constructor and must be a
            // GenericTranslator; the new instance then reads its own settings from the same
            // properties.
            this.translator = (GenericTranslator) Class.forName(transClass).newInstance();
            translator.init(props);
        } catch (ClassNotFoundException cnfe) {
            logger.log(Level.SEVERE, "Translator would not load", cnfe);
            exit(NO_TRANSLATOR);
        } catch (InstantiationException ie) {
            logger.log(Level.SEVERE, "Translator would not load", ie);
            exit(NO_TRANSLATOR);
        } catch (IllegalAccessException iae) {
            logger.log(Level.SEVERE, "Translator would not load", iae);
            exit(NO_TRANSLATOR);
        }

        // Built after the translator is loaded, since the queue takes that translator along with
        // this wrapper, which implements TranslationResultSender, and the properties.
        queue = new LeaQueue(this, translator, props);

        logger.log(Level.INFO, new StringBuffer("Translator Client has been created: ").append(transClass).toString());
    }

    //default socket factory
    private static SocketFactory factory = SocketFactory.getDefault();

    // replies with status to chat messages sent to the wrapper
    protected final PacketListener statusResponder =
            new PacketListener() {

                // A RuntimeException from a status reply is logged here, so it never reaches
                // the connection's listener dispatch.
                public void processPacket(Packet packet) {
                    try {
                        statusReply((Message) packet);
                    } catch (RuntimeException re) {
                        logger.log(Level.SEVERE, "Status reply failed", re);
                    }
                }
            };

    /**
     * Registers the request provider, connects, attaches the listeners and then logs in, so the
     * listeners are in place for messages delivered right after login. An XMPPException is only
     * logged: the ping thread is not started and the process is not ended here.
     */
    public void go() {
        try {
            // Loading the provider registers it, so requests are parsed into TranslationRequestInfo.
            new TranslationRequestInfoProvider();
            // The port is fixed at 5222; host is where the socket goes and service is the XMPP
            // domain passed with it.
            xc = new XMPPConnection(host, 5222, service, factory);
            xc.addConnectionListener(this);
            // Normal-type messages are translation traffic for processPacket; chat-type messages
            // go to statusResponder for a status reply.
            xc.addPacketListener(this, new MessageTypeFilter(Message.Type.NORMAL));
            xc.addPacketListener(statusResponder, new MessageTypeFilter(Message.Type.CHAT));

            // Logs in with the resource translator, so getUser returns the full address that
            // PingThread sends to and that processPacket compares senders against.
            xc.login(login, pass, "translator");
            // Started only after a successful login, because the ping thread addresses its
            // messages with xc.getUser().
            new PingThread(this).start();
        } catch (XMPPException xe) {
            logger.log(Level.SEVERE, new StringBuffer("Trouble connection to ").
                    append(login).append("@").append(host).toString(), xe);
        }
    }

    private void debug(String s) {
        logger.log(Level.INFO, new StringBuffer("Client: ").append(s).toString());
    }

    /**
     * Each result gets its own thread, so the caller never waits on the socket write; two results
     * sent close together may go out in either order.
     */
    public void sendResult(Packet m) {
        new PacketSender(this, xc, m);
    }

    /**
     * Sends one packet on a new thread; the constructor calls start, so creating an instance is
     * all a caller needs to do.
     */
    static final class PacketSender extends Thread {
        private XMPPConnection xcon;
        Packet p;
        final Wrapper wrapper;

        public PacketSender(Wrapper wrapper, XMPPConnection xcon, Packet p) {
            this.wrapper = wrapper;
            this.xcon = xcon;
            this.p = p;
            start();
        }

        public void run() {
            wrapper.logger.log(Level.FINEST, new StringBuffer("PacketSender:\n").append(p.toXML()).toString());
            xcon.sendPacket(p);
        }
    }

    /**
     * Checks the connection by sending messages to the client's own full address and counting
     * those whose reply did not arrive.
     */
    final class PingThread extends Thread {
        Object mutex;
        Set pings;
        final Wrapper wrapper;

        PingThread(Wrapper wrapper) {
            this.wrapper = wrapper;
            // The thread object is its own lock: PingResponseListener synchronizes on the same
            // mutex, so the pings set and the wait/notify pair share one monitor.
            this.mutex = this;
            // Holds the listener of every ping that was sent and not yet answered, in insertion
            // order.
            pings = new LinkedHashSet();
        }

        /**
         * Each pass waits, counts and drops unanswered pings, sends a new ping, then sleeps 60 s.
         * The first ping leaves only after the first 60 s wait. A reply that arrives during the
         * sleep finds no thread waiting, so the next wait runs its full 60 s and a cycle then
         * takes about two minutes.
         */
        public void run() {
            // pings our own address every minute and warns about
            // pings that were not answered in time
            while (true) {
                try {
                    long start = System.currentTimeMillis();
                    int pingsOutstanding = 0;
                    // The wait ends after 60 s or as soon as any response calls notifyAll.
                    // Whatever is still in pings at that point is counted as missed and dropped,
                    // and the listeners of dropped pings are removed from the connection.
                    synchronized (mutex) {
                        // see if outstanding pings have been received yet
                        mutex.wait(60 * 1000);

                        pingsOutstanding = pings.size();
                        Iterator i = pings.iterator();
                        while (i.hasNext()) {
                            wrapper.xc.removePacketListener((PacketListener) i.next());
                        }
                        pings.clear();
                    }

                    if (pingsOutstanding > 0) {
                        wrapper.logger.log(Level.WARNING, new StringBuffer(
                                "Did not receive all outstanding pings within one minute of sending last one.  Pings outstanding: ")
                                .append(pingsOutstanding).toString());
                    }
                } catch (InterruptedException ie) {
                }

                // Addressed to this client's own full address; the listener below matches any
                // packet carrying this ping's ID, and processPacket does not queue it because the
                // sender's bare address is the client's own.
                Message ping = new Message(wrapper.xc.getUser());
                ping.setBody("ping");

                PacketIDFilter pingFilter = new PacketIDFilter(
                        ping.getPacketID());
                // The listener joins the pings set under the lock before it is registered and
                // before the ping is sent, so even an immediate reply finds it in the set.
                PacketListener listener = new PingResponseListener(this);
                synchronized (mutex) {
                    pings.add(listener);
                }
                wrapper.xc.addPacketListener(listener, pingFilter);

                new PacketSender(wrapper, wrapper.xc, ping);

                wrapper.logger.log(Level.FINEST, new StringBuffer("ping ")
                        .append(ping.getPacketID()).append(" sent, ")
                        .append(pings.size())
                        .append(" outstanding pings remaining").toString());

                try {
                    // sleep for a minute, then do it all over again
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException ie) {
                }
            }
        }

        /**
         * One listener per ping, reached through the PacketIDFilter for that ping's ID.
         */
        final class PingResponseListener implements PacketListener {
            final PingThread pingThread;

            PingResponseListener(PingThread pt) {
                pingThread = pt;
            }

            public void processPacket(Packet packet) {
                // remove listener
                pingThread.wrapper.xc.removePacketListener(this);

                // remove ping from set of expected pings
                synchronized (pingThread.mutex) {
                    pingThread.pings.remove(this);

                    pingThread.wrapper.logger.log(Level.FINEST, new StringBuffer(
                            "ping ").append(packet.getPacketID()).append(
                            " received, ").append(pingThread.pings.size())
                            .append(" outstanding pings remaining").toString());

                    // let the while loop know that we got a response
                    pingThread.mutex.notifyAll();
                }
            }
        }
    }

    /**
     * Needs exactly one argument, the properties file path. Login, password and host missing from
     * the file are read from the console before the Wrapper is built; service is not prompted for,
     * since init copies it from host.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println(new StringBuffer("Usage: java -cp <path> ").
                    append(Wrapper.class.getName()).
                    append(" <properties>").append("\n If no login/password/host information").
                    append("\n  is configured in the properties file").append("\n  you will be prompted via the console.").toString());
            System.exit(NO_PROPERTIES);
        }
        try {
            // Replaces stdout and stderr with auto-flushing UTF-8 streams; if UTF-8 is unsupported
            // the original streams stay.
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
            System.setErr(new PrintStream(System.err, true, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            p.load(in);
        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
            System.out.println(new StringBuffer("Couldn't load properties from ").
                    append(args[0]).toString());
            System.exit(NO_PROPERTIES);
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            // containsKey means a key that is present with an empty value is not prompted for;
            // each prompt reads one console line.
            if (!p.containsKey(RES_LOGIN)) {
                System.out.print("Login: ");
                p.put(RES_LOGIN, r.readLine());
            }
            if (!p.containsKey(RES_PASS)) {
                System.out.print("Password: ");
                p.put(RES_PASS, r.readLine());
            }
            if (!p.containsKey(RES_HOST)) {
                System.out.print("Host: ");
                p.put(RES_HOST, r.readLine());
            }
        } catch (IOException ioe) {
            System.err.println("Unable to grab login, pass, or host.");
            ioe.printStackTrace(System.err);
            System.exit(NO_PROPERTIES);
        }
        // main returns once the constructor has logged in; the PingThread started in go inherits
        // non-daemon status from this thread, so it keeps the process alive.
        new Wrapper(p);
    }

    /**
     * Converts uptime stepwise with integer division, moving to the next unit only when the count
     * exceeds that unit's limit: 7,500,000 ms gives 7500 seconds, then 125 minutes, then 2 hours.
     * Exactly 1000 ms stays in milliseconds.
     */
    private String getStatus() {
        long count = System.currentTimeMillis() - time;
        String unit = " milliseconds";
        if (count > 1000) {
            count = count / 1000;
            unit = "seconds";
            if (count > 60) {
                count = count / 60;
                unit = "minutes";
                if (count > 60) {
                    count = count / 60;
                    unit = "hours";
                    if (count > 24) {
                        count = count / 24;
                        unit = "days";
                    }
                }
            }
        }

        String res = new StringBuffer("I've been running for ").append(count).
                append(" ").append(unit).append(".  \n").toString();

        // The translator's status is appended after the uptime line through its string form.
        TranslatorStatus status = translator.getStatus();
        res = new StringBuffer(res).append(status).toString();

        return res;
    }


    /**
     * Handles the normal-type messages registered in go. A message is queued for translation when
     * its sender's bare address, compared case-insensitively without the resource, differs from
     * this client's. Any exception from queuing ends the process with COULDNT_QUEUE.
     */
    public void processPacket(Packet packet) {
        logger.log(Level.FINE, new StringBuffer("Packet: ").append(packet.toXML()).toString());
        if (packet instanceof Message) {
            try {
                Message message = (Message) packet;
                if (!StringUtils.parseBareAddress(xc.getUser())
                        .equalsIgnoreCase(StringUtils.parseBareAddress(message.getFrom()))) {
                    queue.add(message);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Couldn't queue message", e);
                exit(COULDNT_QUEUE);
            }
        } else {
            logger.log(Level.WARNING, new StringBuffer(
                    "A non message packet somehow made snuck into my collector: ")
                    .append(packet.toXML())
                    .toString());
        }
    }


    /**
     * Answers as chat to the sender and copies the thread ID so the reply joins the sender's
     * conversation, with the status text as the body.
     */
    private void statusReply(Message message) {
        Message reply = new Message(message.getFrom(), Message.Type.CHAT);
        reply.setXmlLang("en");
        reply.setThread(message.getThread());
        reply.setBody(getStatus());
        new PacketSender(this, xc, reply);

    }

    /**
     * A normal close ends the process with status 0; a close on error uses CONNECTION_LOST.
     */
    public void connectionClosed() {
        logger.log(Level.INFO, "Wrapper exiting normally");
        exit(0);
    }

    public void connectionClosedOnError(Exception e) {
        logger.log(Level.SEVERE, "Wrapper Exiting", e);
        exit(CONNECTION_LOST);
    }


    /**
     * Closes the connection if it is still open, logs any Throwable from closing, then calls
     * System.exit in the finally block. With DEBUG_ENABLED set it returns instead and the caller
     * carries on. When init calls it before xc exists, only System.exit runs.
     */
    protected void exit(int retVal) {
        try {
            if (xc != null && xc.isConnected()) {
                xc.close();
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failure closing connection", t);
        } finally {
            if (!XMPPConnection.DEBUG_ENABLED) {
                System.exit(retVal);
            }
        }
    }


}
