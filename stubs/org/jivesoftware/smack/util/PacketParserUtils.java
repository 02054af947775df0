/*
 * Stand-in for the Smack 2.2.1 class org.jivesoftware.smack.util.PacketParserUtils, with xml:lang
 * support: it reads xml:lang on <message> and on <body>, and adds getXmlLang. Written from the
 * calls that this project and the Smack 2.2.1 jar make and from the XMPP wire format; it comes
 * ahead of that jar on the class path, and the rest of Smack stays the jar's.
 */
package org.jivesoftware.smack.util;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PacketParserUtils {

    /** The namespace of the message and presence properties that Smack's Packet writes. */
    private static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    /**
     * The xml:lang attribute of the parser's current start tag, or the default when it has none.
     */
    public static String getXmlLang(XmlPullParser parser, String defaultLang) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            if ("xml:lang".equals(name)
                    || ("lang".equals(name) && "xml".equals(parser.getAttributePrefix(i)))) {
                return parser.getAttributeValue(i);
            }
        }
        return defaultLang;
    }

    /** Parses a message; the parser is at its start tag and is left at its end tag. */
    public static Packet parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        readAddressing(message, parser);
        message.setType(Message.Type.fromString(parser.getAttributeValue("", "type")));
        String lang = getXmlLang(parser, null);
        message.setXmlLang(lang);
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (name.equals("subject")) {
                    message.setSubject(parser.nextText());
                } else if (name.equals("body")) {
                    String bodyLang = getXmlLang(parser, lang);
                    String text = parser.nextText();
                    // a body in the message's own language is the main body
                    message.setBody(bodyLang == null || bodyLang.equals(lang) ? null : bodyLang, text);
                } else if (name.equals("thread")) {
                    message.setThread(parser.nextText());
                } else if (name.equals("error")) {
                    message.setError(parseError(parser));
                } else {
                    parseChild(message, name, namespace, parser);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("message")) {
                return message;
            }
        }
    }

    /** Parses a presence; the parser is at its start tag and is left at its end tag. */
    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        Presence presence = new Presence(Presence.Type.fromString(parser.getAttributeValue("", "type")));
        readAddressing(presence, parser);
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (name.equals("status")) {
                    presence.setStatus(parser.nextText());
                } else if (name.equals("priority")) {
                    try {
                        presence.setPriority(Integer.parseInt(parser.nextText().trim()));
                    } catch (NumberFormatException nfe) {
                        // an unreadable priority keeps the default
                    }
                } else if (name.equals("show")) {
                    presence.setMode(Presence.Mode.fromString(parser.nextText()));
                } else if (name.equals("error")) {
                    presence.setError(parseError(parser));
                } else {
                    parseChild(presence, name, namespace, parser);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("presence")) {
                return presence;
            }
        }
    }

    /**
     * Parses an error element: its code attribute, and as message its text element or else the
     * name of its condition element. The parser is left at the error's end tag.
     */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        int code = 0;
        try {
            code = Integer.parseInt(parser.getAttributeValue("", "code"));
        } catch (NumberFormatException nfe) {
            // no legacy code
        }
        String message = null;
        StringBuffer text = new StringBuffer();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("text")) {
                    message = parser.nextText();
                } else if (message == null) {
                    message = parser.getName();
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("error")) {
                break;
            }
        }
        if (message == null && text.toString().trim().length() > 0) {
            message = text.toString().trim();
        }
        return message == null ? new XMPPError(code) : new XMPPError(code, message);
    }

    /**
     * Parses a packet extension with the provider registered for its element and namespace: a
     * PacketExtensionProvider, or a class filled by introspection. Without one, the extension's
     * child elements become the values of a DefaultPacketExtension. The parser is at the
     * extension's start tag and is left at its end tag.
     */
    public static PacketExtension parsePacketExtension(String elementName, String namespace,
            XmlPullParser parser) throws Exception {
        Object provider = ProviderManager.getExtensionProvider(elementName, namespace);
        if (provider instanceof PacketExtensionProvider) {
            return ((PacketExtensionProvider) provider).parseExtension(parser);
        } else if (provider instanceof Class) {
            return (PacketExtension) parseWithIntrospection(elementName, (Class) provider, parser);
        }
        DefaultPacketExtension extension = new DefaultPacketExtension(elementName, namespace);
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                String name = parser.getName();
                if (parser.next() == XmlPullParser.TEXT) {
                    extension.setValue(name, parser.getText());
                }
                // skip to the end of the child
                while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth + 1) {
                    parser.next();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return extension;
            }
        }
    }

    /**
     * Creates an instance of the class and sets each property named by a child element to the
     * child's text, decoded to the setter's type. The parser is left at the end tag of
     * elementName.
     */
    public static Object parseWithIntrospection(String elementName, Class objectClass,
            XmlPullParser parser) throws Exception {
        Object object = objectClass.newInstance();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String value = parser.nextText();
                PropertyDescriptor descriptor = new PropertyDescriptor(name, objectClass);
                Class type = descriptor.getPropertyType();
                descriptor.getWriteMethod().invoke(object, new Object[] { decode(type, value) });
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals(elementName)) {
                return object;
            }
        }
    }

    private static Object decode(Class type, String value) throws Exception {
        String name = type.getName();
        if (name.equals("java.lang.String")) {
            return value;
        } else if (name.equals("boolean")) {
            return Boolean.valueOf(value);
        } else if (name.equals("int")) {
            return Integer.valueOf(value);
        } else if (name.equals("long")) {
            return Long.valueOf(value);
        } else if (name.equals("float")) {
            return Float.valueOf(value);
        } else if (name.equals("double")) {
            return Double.valueOf(value);
        } else if (name.equals("java.lang.Class")) {
            return Class.forName(value);
        }
        return null;
    }

    private static void readAddressing(Packet packet, XmlPullParser parser) {
        String id = parser.getAttributeValue("", "id");
        packet.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        packet.setTo(parser.getAttributeValue("", "to"));
        packet.setFrom(parser.getAttributeValue("", "from"));
    }

    /** A child of a message or presence that is neither body nor error: properties or an extension. */
    private static void parseChild(Packet packet, String name, String namespace, XmlPullParser parser)
            throws Exception {
        if (name.equals("properties") && PROPERTIES_NAMESPACE.equals(namespace)) {
            Map properties = parseProperties(parser);
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                packet.setProperty((String) e.getKey(), e.getValue());
            }
        } else {
            packet.addExtension(parsePacketExtension(name, namespace, parser));
        }
    }

    /**
     * Reads the properties element: property elements, each with a name and a typed value. The
     * parser is left at the end tag of properties.
     */
    private static Map parseProperties(XmlPullParser parser) throws Exception {
        Map properties = new HashMap();
        String name = null, type = null, value = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("name")) {
                    name = parser.nextText();
                } else if (parser.getName().equals("value")) {
                    type = parser.getAttributeValue("", "type");
                    value = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("property")) {
                    Object decoded = decodeProperty(type, value);
                    if (name != null && decoded != null) {
                        properties.put(name, decoded);
                    }
                    name = type = value = null;
                } else if (parser.getName().equals("properties")) {
                    return properties;
                }
            }
        }
    }

    private static Object decodeProperty(String type, String value) throws Exception {
        if (value == null) {
            return null;
        } else if ("integer".equals(type)) {
            return Integer.valueOf(value);
        } else if ("long".equals(type)) {
            return Long.valueOf(value);
        } else if ("float".equals(type)) {
            return Float.valueOf(value);
        } else if ("double".equals(type)) {
            return Double.valueOf(value);
        } else if ("boolean".equals(type)) {
            return Boolean.valueOf(value);
        } else if ("java-object".equals(type)) {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(StringUtils.decodeBase64(value)));
            return in.readObject();
        }
        return value;
    }
}
