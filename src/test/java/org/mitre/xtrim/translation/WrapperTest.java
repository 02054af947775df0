/*
 * Runs the Wrapper as a separate process next to an XMPP server and logs in a client as tester.
 * The tests check the Wrapper's replies to translation requests, to a request for language pairs
 * and to CHAT status queries, its startup checks, and the WrapperTester window. startWrapper must
 * finish first: it waits until the Wrapper answers a CHAT message, then empties the shared chats
 * collector, which aChatMessageGetsTheStatus reads later.
 */
package org.mitre.xtrim.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mitre.xtrim.smackx.filter.TranslationRequestFilter;
import org.mitre.xtrim.smackx.packet.TranslationRequestInfo;
import org.mitre.xtrim.smackx.provider.TranslationRequestInfoProvider;

/**
 * The Wrapper started by scripts/wrapper.sh with examples/wrapper.properties, against Prosody and
 * the LEC stand-in; the tester account is the XMPP client.
 */
public class WrapperTest {
    private static final String WRAPPER = "translator1@localhost";
    private static Process wrapper;
    private static XMPPConnection client;
    /**
     * Collects every CHAT message for the whole class; the replies to startWrapper's pings are
     * drained from it so that the status test reads its own reply.
     */
    private static PacketCollector chats;

    @BeforeClass
    public static void startWrapper() throws Exception {
        Processes.run(0, "", "bash", "scripts/prosody.sh");
        // The Wrapper runs in the background with its output in target/wrapper-test.log, where
        // startup failures can be read.
        wrapper = Processes.start(new File("target/wrapper-test.log"),
                "bash", "scripts/wrapper.sh", "examples/wrapper.properties");
        new TranslationRequestInfoProvider();
        client = new XMPPConnection("localhost", 5222, "localhost");
        client.login("tester", "testerpass", "test");
        chats = client.createPacketCollector(new MessageTypeFilter(Message.Type.CHAT));
        // the Wrapper is up once it answers a CHAT message
        for (int i = 0; i < 60 && chats.pollResult() == null; i++) {
            // Sends a ping up to 60 times, 500 ms apart, which gives the Wrapper about 30 seconds
            // to come up; the loop stops at the first CHAT reply.
            client.sendPacket(new Message(WRAPPER, Message.Type.CHAT));
            Thread.sleep(500);
        }
        // Drains further replies until a whole second passes without one, so no startup answer is
        // left in chats.
        while (chats.nextResult(1000) != null) {
        }
    }

    @AfterClass
    public static void stopWrapper() {
        // client is null when startWrapper failed before connecting.
        if (client != null) {
            client.close();
        }
        // Processes.stop ends the child processes of the script as well as the bash process
        // itself.
        Processes.stop(wrapper);
    }

    private static Message request(String thread, String from, String to, String body) {
        // The collector is created before the request is sent so that a fast reply is not missed;
        // it is given the same thread id that the request carries.
        PacketCollector replies = client.createPacketCollector(new TranslationRequestFilter(thread));
        Message m = new Message(WRAPPER);
        m.setThread(thread);
        m.setXmlLang(from);
        m.setBody(body);
        TranslationRequestInfo info = new TranslationRequestInfo();
        info.setLanguage(to);
        m.addExtension(info);
        client.sendPacket(m);
        Message reply = (Message) replies.nextResult(15000);
        // Cancelling stops the collector from gathering further packets after this request.
        replies.cancel();
        assertNotNull("no reply to " + thread, reply);
        return reply;
    }

    @Test
    public void translatesThroughEnglish() {
        // From fr to de, the main body holds the German text and a second body tagged xml:lang en
        // holds the English step.
        Message reply = request("t1", "fr", "de", "bonjour tout le monde");
        assertEquals(Message.Type.NORMAL, reply.getType());
        assertEquals("de", reply.getXmlLang());
        assertEquals("[de] [en] bonjour tout le monde", reply.getBody());
        assertTrue(reply.toXML(), reply.toXML().contains("<body xml:lang=\"en\">[en] bonjour tout le monde</body>"));
        TranslationRequestInfo info = (TranslationRequestInfo) reply.getExtension("x", "jabber:x:translation");
        // In a reply the extension carries the source language, here fr.
        assertEquals("fr", info.getLanguage());
    }

    @Test
    public void aRefusedPairGetsTheErrorReply() {
        // The Wrapper refuses the target xx and answers with error code 500 and no body.
        Message reply = request("t2", "fr", "xx", "bonjour");
        assertEquals(500, reply.getError().getCode());
        assertNull(reply.getBody());
    }

    @Test
    public void aRequestWithoutTargetGetsThePairs() {
        // A null target leaves xml:lang off the x element, which asks for the supported pairs; the
        // reply body lists one pair per line.
        String[] lines = request("t3", "fr", null, null).getBody().split("\n");
        assertEquals(16, lines.length);
        assertEquals("en en", lines[0]);
        assertEquals("fr de", lines[6]);
    }

    @Test
    public void aChatMessageGetsTheStatus() {
        Message m = new Message(WRAPPER, Message.Type.CHAT);
        m.setThread("status");
        m.setBody("status?");
        client.sendPacket(m);
        Message reply = (Message) chats.nextResult(15000);
        // The reply keeps the thread of the CHAT request.
        assertEquals("status", reply.getThread());
        assertTrue(reply.getBody(), reply.getBody().startsWith("I've been running for "));
        assertTrue(reply.getBody(), reply.getBody().contains("LECTranslator:\n   Successful Translations: "));
    }

    @Test
    public void startChecks() throws Exception {
        // Without a properties argument, the script prints the usage text and exits with
        // Wrapper.NO_PROPERTIES.
        String usage = Processes.run(Wrapper.NO_PROPERTIES, "", "bash", "scripts/wrapper.sh");
        assertTrue(usage, usage.contains("Usage: java -cp <path> org.mitre.xtrim.translation.Wrapper <properties>"));
        // login, password and host are asked for; then the missing translator ends it
        File props = File.createTempFile("wrapper", ".properties");
        new FileWriter(props).close();
        // The empty properties file makes the Wrapper prompt for login, password and host, which
        // the three input lines answer; it then exits with NO_TRANSLATOR.
        String prompts = Processes.run(Wrapper.NO_TRANSLATOR, "translator1\ntranslator1pass\nlocalhost\n",
                "bash", "scripts/wrapper.sh", props.getPath());
        assertTrue(prompts, prompts.contains("Login: Password: Host: "));
        assertTrue(prompts, prompts.contains("no translator property set"));
    }

    private static List components(Container c, Class type, List found) {
        // Walks the component tree depth first, each parent before its children, so the indexes
        // picked below depend on the order of WrapperTester's layout.
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                components((Container) children[i], type, found);
            }
        }
        return found;
    }

    @Test
    public void wrapperTesterShowsTheStatusReply() throws Exception {
        WrapperTester tester = new WrapperTester("tester", "testerpass", "localhost");
        Container pane = tester.getContentPane();
        List fields = components(pane, JTextField.class, new ArrayList());
        JTextField wrapperField = (JTextField) fields.get(0);
        JTextField chatField = (JTextField) fields.get(1);
        JButton set = (JButton) components(pane, JButton.class, new ArrayList()).get(0);
        JTextArea out = (JTextArea) components(pane, JTextArea.class, new ArrayList()).get(0);
        JLabel status = (JLabel) components(pane, JLabel.class, new ArrayList()).get(1);
        // The window is shown and changed on the Swing event thread, and invokeAndWait returns
        // only after that work is done.
        SwingUtilities.invokeAndWait(() -> {
            tester.setVisible(true);
            wrapperField.setText(WRAPPER);
            set.doClick();
        });
        // Waits up to 10 seconds, in 100 ms steps, for the status reply to appear in the output
        // area.
        for (int i = 0; i < 100 && !out.getText().contains("I've been running for"); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.getText(), out.getText().startsWith(WRAPPER + "/translator (non wrapper): I've been running for"));
        // Sending from the chat field with no language pair selected sets the status label to ask
        // for one.
        SwingUtilities.invokeAndWait(() -> chatField.postActionEvent());
        assertEquals("Please select a language pair", status.getText());
        tester.dispose();
    }
}
