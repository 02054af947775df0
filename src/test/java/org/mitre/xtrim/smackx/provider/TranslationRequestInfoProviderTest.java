/*
 * Checks that TranslationRequestInfoProvider reads a jabber:x:translation element from a pull
 * parser placed on its start tag. The provider returns a TranslationRequestInfo whose language
 * comes from xml:lang, and it leaves the parser on the end tag of x so the caller carries on after
 * the element. Each test also writes the result back with toXML, which shows that the attribute
 * appears only when a language was read.
 */
package org.mitre.xtrim.smackx.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.mitre.xtrim.smackx.packet.TranslationRequestInfo;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class TranslationRequestInfoProviderTest {

    /** A parser at the start tag of x, set up as Smack sets up its own. */
    private static XmlPullParser parserAt(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // Skips the message start tag and anything else before x, stopping with the parser on the
        // START_TAG of x.
        while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("x")) {
        }
        return parser;
    }

    @Test
    public void parsesTheTargetLanguageAndStopsAtTheEndOfX() throws Exception {
        XmlPullParser parser = parserAt("<message><x xmlns=\"jabber:x:translation\" xml:lang=\"de\"/><body>b</body></message>");
        TranslationRequestInfo info = (TranslationRequestInfo) new TranslationRequestInfoProvider().parseExtension(parser);
        assertEquals("de", info.getLanguage());
        // The provider must consume the element up to its own end tag, not stop inside it or move
        // past it.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("x", parser.getName());
        assertEquals("<x xmlns=\"jabber:x:translation\" xml:lang=\"de\"/>", info.toXML());
    }

    @Test
    public void aRequestWithoutLanguageHasNone() throws Exception {
        // The child element checks that content inside x is skipped and that the parser still
        // stops on the end tag of x, not on the end tag of skipped.
        XmlPullParser parser = parserAt("<message><x xmlns=\"jabber:x:translation\"><skipped>t</skipped></x></message>");
        TranslationRequestInfo info = (TranslationRequestInfo) new TranslationRequestInfoProvider().parseExtension(parser);
        assertNull(info.getLanguage());
        assertEquals("x", parser.getName());
        assertEquals("<x xmlns=\"jabber:x:translation\"/>", info.toXML());
    }
}
