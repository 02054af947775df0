package org.mitre.xtrim.translation.lni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mitre.xtrim.translation.Processes;

/** NetTranslator against the LNI stand-in, run as its own process. */
public class NetTranslatorTest {
    /**
     * Shared by every test and stopped once in stopServer.
     */
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Processes.start(new File("target/lni-server.log"),
                Processes.java("standin.LniServer", "18116", "lniuser", "lnipass"));
        // Tries to connect up to 100 times, 100 ms apart, which is about ten seconds in all. If no
        // attempt succeeds it returns anyway, and the tests then fail when they connect.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", 18116).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        Processes.stop(server);
    }

    @Test
    public void translatesAfterGettingReady() throws Exception {
        NetTranslator translator = new NetTranslator("localhost", 18116, "lniuser", "lnipass", false);
        assertTrue(translator.getReady(NetTranslator.EN2KR_STRING, "Military"));
        LNIMessage reply = translator.requestTranslation("good morning", 5000L);
        assertEquals(LNIMessage.SEND_TRANS, reply.getMessageType());
        assertEquals("[KO-KR] good morning\n", reply.getHeader());
        translator.disconnect(true);
    }

    @Test
    public void aWrongPasswordIsNotReady() {
        assertFalse(new NetTranslator("localhost", 18116, "lniuser", "wrong", false).getReady(NetTranslator.EN2KR_STRING, null));
    }

    @Test
    public void logsOnPaddedAndClosesWhenTheServerDoesNotAnswer() throws Exception {
        // Port 0 picks a free port. Nothing is read until getReady has returned, so the connection
        // waits in the backlog of 1, and the bytes the translator sent stay buffered for the reads
        // below.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NetTranslator translator = new NetTranslator("localhost", server.getLocalPort(), "lniuser", "password10", false);
        assertFalse(translator.getReady(NetTranslator.EN2KR_STRING, null));
        Socket peer = server.accept();
        // A read that gets no bytes then throws after five seconds instead of hanging the test.
        peer.setSoTimeout(5000);
        InputStream in = peer.getInputStream();
        LNIMessage logon = new LNIMessage(LNIMessage.UNSET);
        logon.read(in);
        // the password comes first, padded with zero bytes to 16
        assertEquals("password10\0\0\0\0\0\0", logon.getHeader());
        LNIMessage close = new LNIMessage(LNIMessage.UNSET);
        close.read(in);
        assertEquals(LNIMessage.SEND_CLOSE, close.getMessageType());
        // -1 is end of stream, meaning the translator closed its side after sending the close
        // message.
        assertEquals(-1, in.read());
        server.close();
    }

    @Test
    public void answersTheServersAliveQueryWhileWatching() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NetTranslator translator = new NetTranslator("localhost", server.getLocalPort(), "lniuser", "lnipass", false);
        translator.connect();
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        translator.watchStream(true);
        // Sent only after watchStream, so the reply shows that the watcher answers an alive query
        // itself.
        new LNIMessage(LNIMessage.REQ_ALIVE).writeMessage(peer.getOutputStream());
        LNIMessage answer = new LNIMessage(LNIMessage.UNSET);
        answer.read(peer.getInputStream());
        assertEquals(LNIMessage.SEND_ALIVE, answer.getMessageType());
        translator.disconnect(false);
        server.close();
    }

    @Test
    public void aMessageReadsBackAsWritten() throws Exception {
        LNIMessage m = new LNIMessage(LNIMessage.REQ_TRANS);
        m.setHeader(NetTranslator.EN2KR_STRING);
        m.add("user,Military");
        m.add(new byte[4], true);
        m.add("text\n");
        byte[] bytes = m.getBytes();
        // The low two bytes of the size are read little-endian, masked so a byte of 0x80 or more
        // does not sign-extend. A 300-byte message gives 0x2C, 0x01, and 44 | 1 << 8 = 300.
        assertEquals(bytes.length, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
        LNIMessage read = new LNIMessage(LNIMessage.UNSET);
        read.read(new ByteArrayInputStream(bytes));
        assertEquals(LNIMessage.REQ_TRANS, read.getMessageType());
        assertEquals(NetTranslator.EN2KR_STRING, read.getHeader());
        // The four zero bytes are expected back as an empty string.
        assertArrayEquals(new String[] { "user,Military", "", "text\n" }, read.getItems());
        // Encoding the decoded message again must give the same bytes.
        assertArrayEquals(bytes, read.getBytes());
    }
}
