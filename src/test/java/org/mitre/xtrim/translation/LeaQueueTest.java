/*
 * Drives LeaQueue with FakeTranslator and a result sender that stores each reply packet in a
 * blocking queue, from which the helper translate takes the reply to one German-to-French request.
 * The tests check the reply's body and addressee, the statistics text, and how the leaqueue
 * properties are read, including that the timeout reaches TranslationRequest.
 */
package org.mitre.xtrim.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.mitre.xtrim.smackx.packet.TranslationRequestInfo;

public class LeaQueueTest {
    /**
     * Filled by the sender given to LeaQueue; translate polls it with a 10-second limit, so a
     * missing reply comes back as null and fails the test at getBody.
     */
    private final LinkedBlockingQueue replies = new LinkedBlockingQueue();
    private final FakeTranslator translator = new FakeTranslator();

    private LeaQueue queue(Properties props) {
        return new LeaQueue(new TranslationResultSender() {
            public void sendResult(Packet packet) {
                replies.add(packet);
            }
        }, translator, props);
    }

    private Message translate(LeaQueue queue, String text) throws InterruptedException {
        Message m = new Message("translator1@localhost");
        m.setFrom("tester@localhost/test");
        m.setXmlLang("de");
        m.setBody(text);
        TranslationRequestInfo info = new TranslationRequestInfo();
        info.setLanguage("fr");
        m.addExtension(info);
        queue.add(m);
        return (Message) replies.poll(10, TimeUnit.SECONDS);
    }

    /**
     * TranslationRequest settings are set on the class, so a queue built from properties in one
     * test would otherwise leave its timeout and pruning in force for the next test.
     */
    @After
    public void reset() {
        TranslationRequest.setTimeout(10000);
        TranslationRequest.setDeleteErrors(true);
        TranslationRequest.setPruneType(TranslationRequest.PRUNE_BY_AGE);
    }

    @Test
    public void countsMessagesAndTheirTime() throws Exception {
        LeaQueue queue = queue(new Properties());
        assertEquals("I haven't handled any translation requests yet.", queue.getTranslationInfo());
        translator.delay = 20;
        Message reply = translate(queue, "guten Tag");
        // FakeTranslator is called twice: de to en gives "[en] guten Tag", then en to fr puts
        // "[fr] " in front, so the request passes through English.
        assertEquals("[fr] [en] guten Tag", reply.getBody());
        assertEquals("tester@localhost/test", reply.getTo());
        assertTrue(queue.getTranslationInfo(), queue.getTranslationInfo().startsWith("I have processed 1 messages in "));
    }

    @Test
    public void readsItsLeaqueueProperties() throws Exception {
        Properties props = new Properties();
        props.setProperty("leaqueue.minpool", "abc");
        props.setProperty("leaqueue.maxpool", "7");
        props.setProperty("leaqueue.delete_errors", "yes");
        props.setProperty("leaqueue.timeout", "100");
        LeaQueue queue = queue(props);
        // A value that is not a number gives -1, not the default 5, while an unset key such as
        // keepalive gives the default.
        assertEquals(-1, queue.getResourceInt(LeaQueue.MINPOOL, 5));
        assertEquals(7, queue.getResourceInt(LeaQueue.MAXPOOL, -1));
        assertEquals(0, queue.getResourceInt(LeaQueue.KEEPALIVE, 0));
        // The value "yes" is read as false, overriding the default true.
        assertFalse(queue.getResourceBoolean(LeaQueue.DELETEERROR, true));
        assertEquals("age", queue.getResourceString(LeaQueue.PRUNETYPE, "age"));
        // the timeout reaches the translation requests
        translator.delay = 2000;
        // With leaqueue.timeout at 100 ms and a translator delay of 2000 ms, the request runs out
        // of time and the reply body is empty.
        assertEquals("", translate(queue, "langsam").getBody());
    }
}
