/*
 * Feeds SOAP response fragments through LECSuccessParser into LECSuccessHandlerImpl and checks
 * what the handler keeps: the text of a return element, the dictionary names found in escaped
 * Features text, and the language pairs.
 */
package org.mitre.xtrim.translation.lec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.InputSource;

public class LECSuccessParserTest {
    /**
     * Each fragment is wrapped in this envelope, so sibling elements such as the two LanguagePair
     * tags form a document with a single root.
     */
    private static final String ENVELOPE = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>";
    private static final String END = "</SOAP:Body></SOAP:Envelope>";

    private static LECSuccessHandlerImpl parse(String body) throws Exception {
        LECSuccessHandlerImpl handler = new LECSuccessHandlerImpl();
        LECSuccessParser.parse(new InputSource(new StringReader(ENVELOPE + body + END)), handler);
        return handler;
    }

    @Test
    public void givesTheTranslationOfATranslateResponse() throws Exception {
        // The XML parser turns &amp;lt; into &lt; once; the handler keeps that text as it is and
        // does not unescape it a second time.
        assertEquals("[fr] a &lt; b", parse("<TranslateResponse><return>[fr] a &amp;lt; b</return></TranslateResponse>").getTranslation());
    }

    @Test
    public void givesTheDictionariesOfEscapedFeatures() throws Exception {
        // Once the parser has unescaped &lt; and &gt;, the Features text is itself markup, from
        // which the handler picks the TechnicalDictionaryName and UserDictionary values and passes
        // over Other.
        LECSuccessHandlerImpl handler = parse("<Features>&lt;TechnicalDictionaryName&gt;HTEn&lt;/TechnicalDictionaryName&gt;"
                + "&lt;Other&gt;x&lt;/Other&gt;&lt;UserDictionary&gt;Mine&lt;/UserDictionary&gt;</Features>");
        assertEquals(Arrays.asList("HTEn"), handler.getTechnicalDictionaries());
        assertEquals(Arrays.asList("Mine"), handler.getUserDictionaries());
        assertEquals("<TechnicalDictionaryName>HTEn</TechnicalDictionaryName><Other>x</Other><UserDictionary>Mine</UserDictionary>",
                handler.getFeatures());
        assertEquals(Arrays.asList(handler.getFeatures()), handler.getFeatureList());
    }

    @Test
    public void readsTheSourceOfEachLanguagePair() throws Exception {
        LECSuccessHandlerImpl handler = parse("<LanguagePair from=\"en\" to=\"fr\"/><LanguagePair from=\"fr\" to=\"en\"/>");
        assertEquals(2, handler.getLanguagePairs().size());
        Map.Entry pair = (Map.Entry) handler.getLanguagePairs().get(1);
        assertEquals("fr", pair.getKey());
        // the target is read under a hidden attribute name
        assertNull(pair.getValue());
        // Without a return element there is no translation.
        assertNull(handler.getTranslation());
    }
}
