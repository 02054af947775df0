/*
 * Runs LECTranslator against an HTTP server started by scripts/lec-server.sh on port 18080.
 * Queries and translations run in process, the startup checks run through the main method in
 * separate JVMs, and two instances are tested behind RoundRobinTranslator. The props helper builds
 * an English and French configuration whose lec.td.en0 entry names dictionaries, and file writes
 * such a configuration to a temporary file for code that takes a path.
 */
package org.mitre.xtrim.translation.lec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mitre.xtrim.translation.GenericTranslator;
import org.mitre.xtrim.translation.Processes;
import org.mitre.xtrim.translation.RoundRobinTranslator;
import org.mitre.xtrim.translation.TranslatorStatus;

/** LECTranslator against the LEC stand-in that scripts/lec-server.sh starts. */
public class LECTranslatorTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Processes.run(0, "", "bash", "scripts/lec-server.sh");
    }

    private static Properties props(String dictionaries) {
        Properties props = new Properties();
        props.setProperty("lec.server", "http://localhost:18080/ts");
        props.setProperty("lec.languages", "en fr");
        props.setProperty("lec.td.en0", dictionaries);
        return props;
    }

    private static String file(Properties props) throws Exception {
        File f = File.createTempFile("lec", ".properties");
        FileWriter w = new FileWriter(f);
        props.store(w, null);
        w.close();
        return f.getPath();
    }

    @Test
    public void queriesAndTranslates() {
        LECTranslator lec = new LECTranslator(props("fr, HTEn"));
        String[] pairs = lec.queryLanguagePairs().split("\n");
        assertEquals(12, pairs.length);
        assertEquals("en:null", pairs[0]);
        // The first set holds the technical dictionaries and the second set the user dictionaries.
        Set[] dicts = lec.queryDictionaries("English", "French", "English", null);
        assertEquals(new HashSet(Arrays.asList("HTEn", "HTFr")), dicts[0]);
        assertEquals(new HashSet(Arrays.asList("UserDict")), dicts[1]);
        // The characters & < > come back unchanged, so the text survives being escaped into the
        // request and unescaped from the response.
        assertEquals("[fr] Hello & <World>", lec.translate("en", "fr", "Hello & <World>"));
        // An unsupported pair returns the GenericTranslator.ERROR object itself, so a caller can
        // compare by identity.
        assertSame(GenericTranslator.ERROR, lec.translate("en", "xx", "Hello"));
        // The status counts the one translation as a success and the one ERROR result as a
        // failure.
        assertEquals(1, lec.getStatus().getSuccessCount());
        assertEquals(1, lec.getStatus().getFailureCount());
        assertEquals(4, lec.getSupportedLanguagePairs().length);
    }

    @Test
    public void startupChecksEndTheProgram() throws Exception {
        // These checks end the program with an exit code, so they run in a JVM of their own. Only
        // user dictionaries are set here, and Missing is not among those the server has, so the
        // run ends with EXIT_INVALID_DICTIONARY and names it.
        Properties userOnly = props("fr, HTEn");
        userOnly.remove("lec.td.en0");
        userOnly.setProperty("lec.ud.en0", "fr, UserDict, Missing");
        String missing = Processes.run(LECTranslator.EXIT_INVALID_DICTIONARY, "",
                Processes.java(LECTranslator.class.getName(), file(userOnly), "-languages"));
        assertTrue(missing, missing.contains("Missing User dictionaries for en to fr: [Missing]"));
        Properties noServer = props("fr, HTEn");
        // Without lec.server the run ends with EXIT_INVALID_URL.
        noServer.remove("lec.server");
        Processes.run(LECTranslator.EXIT_INVALID_URL, "", Processes.java(LECTranslator.class.getName(), file(noServer), "-languages"));
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        Properties props = new Properties();
        // No server answers on this port, yet the -languages run still exits 0 and prints the
        // ConnectException behind the failed GetInstalledLanguagePairs request.
        props.setProperty("lec.server", "http://localhost:18099/ts");
        String out = Processes.run(0, "", Processes.java(LECTranslator.class.getName(), file(props), "-languages"));
        assertTrue(out, out.contains("Exception processing GetInstalledLanguagePairs request"));
        assertTrue(out, out.contains("java.net.ConnectException"));
    }

    @Test
    public void roundRobinAlternatesAndCombinesStatuses() throws Exception {
        Properties props = new Properties();
        // Two LECTranslator instances are configured, one for each config file, differing only in
        // their dictionaries.
        props.setProperty("wrapper.roundrobin.class", LECTranslator.class.getName());
        props.setProperty("wrapper.roundrobin.count", "2");
        props.setProperty("wrapper.roundrobin.config0", file(props("fr, HTEn")));
        props.setProperty("wrapper.roundrobin.config1", file(props("fr, HTFr")));
        RoundRobinTranslator robin = new RoundRobinTranslator();
        robin.init(props);
        assertEquals("[fr] one", robin.translate("en", "fr", "one"));
        assertEquals("[fr] two", robin.translate("en", "fr", "two"));
        TranslatorStatus status = robin.getStatus();
        // The two requests gave one success to each instance, so requests alternate, and the
        // combined status adds them up to 2.
        assertEquals(2, status.getSuccessCount());
        String text = status.toString();
        assertTrue(text, text.startsWith("RoundRobinTranslator:"));
        assertTrue(text, text.contains("Translator 1: LECTranslator:\n   Successful Translations: 1;"));
        assertTrue(text, text.contains("Translator 2: LECTranslator:\n   Successful Translations: 1;"));
    }
}
