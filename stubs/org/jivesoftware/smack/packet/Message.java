/*
 * Stand-in for the Smack 2.2.1 class org.jivesoftware.smack.packet.Message, with xml:lang support:
 * the language of the message (the xml:lang attribute of <message>) and bodies in other languages
 * (<body xml:lang="en">...</body>). Written from the calls that this project and the Smack 2.2.1
 * jar make; it comes ahead of that jar on the class path and hands everything else to its Packet.
 */
package org.jivesoftware.smack.packet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

    private Type type = Type.NORMAL;
    private String subject = null;
    private String body = null;
    private String thread = null;
    private String xmlLang = null;
    /** bodies in other languages, language to text */
    private final Map bodies = new LinkedHashMap();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Sets the body in the given language, written as a body element with that xml:lang. A null
     * language sets the main body; a null body removes that language's body.
     */
    public synchronized void setBody(String language, String body) {
        if (language == null) {
            setBody(body);
        } else if (body == null) {
            bodies.remove(language);
        } else {
            bodies.put(language, body);
        }
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    /** The language of the message, the xml:lang attribute of its message element. */
    public String getXmlLang() {
        return xmlLang;
    }

    public void setXmlLang(String xmlLang) {
        this.xmlLang = xmlLang;
    }

    public synchronized String toXML() {
        StringBuffer buf = new StringBuffer("<message");
        attribute(buf, "id", getPacketID());
        attribute(buf, "to", getTo());
        attribute(buf, "from", getFrom());
        if (type != Type.NORMAL) {
            attribute(buf, "type", type.toString());
        }
        attribute(buf, "xml:lang", xmlLang);
        buf.append(">");
        element(buf, "subject", null, subject);
        element(buf, "body", null, body);
        for (Iterator i = bodies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            element(buf, "body", (String) e.getKey(), (String) e.getValue());
        }
        element(buf, "thread", null, thread);
        if (getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append(getExtensionsXML());
        return buf.append("</message>").toString();
    }

    private static void attribute(StringBuffer buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    private static void element(StringBuffer buf, String name, String lang, String text) {
        if (text != null) {
            buf.append('<').append(name);
            attribute(buf, "xml:lang", lang);
            buf.append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
        }
    }

    /** The type attribute of a message. */
    public static class Type {

        public static final Type NORMAL = new Type("normal");
        public static final Type CHAT = new Type("chat");
        public static final Type GROUP_CHAT = new Type("groupchat");
        public static final Type HEADLINE = new Type("headline");
        public static final Type ERROR = new Type("error");

        private static final Type[] ALL = { NORMAL, CHAT, GROUP_CHAT, HEADLINE, ERROR };

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        /** The type named by a type attribute; a missing or unknown one is NORMAL. */
        public static Type fromString(String type) {
            for (int i = 0; i < ALL.length; i++) {
                if (ALL[i].value.equalsIgnoreCase(type)) {
                    return ALL[i];
                }
            }
            return NORMAL;
        }

        public String toString() {
            return value;
        }
    }
}
