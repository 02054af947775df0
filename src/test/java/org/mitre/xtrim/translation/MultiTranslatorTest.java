/*
 * Checks how MultiTranslator picks among its translators and names them, how it loads translators
 * from multitrans properties, and how TranslatorStatus merges the figures of several translators.
 * The public fields of FakeTranslator show which translators were called and which properties each
 * one received.
 */
package org.mitre.xtrim.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

public class MultiTranslatorTest {

    @Test
    public void translatesThroughTheFirstWillingAndFallsBackOnEmpty() {
        MultiTranslator multi = new MultiTranslator();
        FakeTranslator unwilling = new FakeTranslator();
        unwilling.willing = false;
        FakeTranslator failing = new FakeTranslator();
        failing.failing = true;
        FakeTranslator working = new FakeTranslator();
        multi.addTranslator(unwilling, "unwilling");
        multi.addTranslator(failing, "failing");
        multi.addTranslator(working);
        // unwilling is skipped without a call, failing is called and returns "", and working is
        // tried next, so an empty result moves on to the next translator in the order they were
        // added.
        assertEquals("[de] text", multi.translate("", "de", "text"));
        assertEquals(0, unwilling.calls);
        assertEquals(1, failing.calls);
        assertEquals(1, working.calls);
        // The translator added without a name is listed as Unnamed0, even though it was the third
        // one added.
        assertEquals("MultiTranslator (unwilling, failing, Unnamed0)", multi.getTranslatorName());
    }

    @Test
    public void loadsItsTranslatorsFromProperties() throws Exception {
        File config = File.createTempFile("fake", ".properties");
        FileWriter w = new FileWriter(config);
        w.write("fake.failing=true\n");
        w.close();
        Properties props = new Properties();
        props.setProperty("multitrans.translators", "first second");
        props.setProperty("multitrans.translators.class.first", FakeTranslator.class.getName());
        // Only first gets a configFile; its fake.failing=true makes FakeTranslator.init set
        // failing, so the translation below falls back to second.
        props.setProperty("multitrans.translators.configFile.first", config.getPath());
        props.setProperty("multitrans.translators.class.second", FakeTranslator.class.getName());
        MultiTranslator multi = new MultiTranslator(props);
        assertEquals("[de] a", multi.translate("", "de", "a"));
        // the first read its own file, which makes it fail
        assertEquals(1, ((FakeTranslator) multi.getTranslator("first")).calls);
        // second has no configFile entry, so it is initialised with the MultiTranslator's own
        // properties object.
        assertSame(props, ((FakeTranslator) multi.getTranslator("second")).props);
        assertEquals("MultiTranslator:", multi.getStatus().toString().split("\n")[0]);
        // no translator works from the pivot language: the direct pairs are given
        assertArrayEquals(new String[][] { { "en", "fr" } }, multi.getSupportedLanguagePairs());
    }

    @Test
    public void aStatusKeepsTheLeastTimeOfItsTranslators() {
        // first keeps the smaller success time, 20 out of 30 and 20; all merges second (25) before
        // first and still ends at 20, so combine keeps the smaller minimum rather than the one
        // merged last.
        TranslatorStatus first = new TranslatorStatus("first");
        first.success(0, 30);
        first.success(0, 20);
        first.failure(0, 40);
        TranslatorStatus second = new TranslatorStatus("second");
        second.success(0, 25);
        TranslatorStatus all = new TranslatorStatus("all");
        all.combine(second);
        all.combine(first);
        assertEquals(20, first.getSuccessMinTime());
        assertEquals(40, first.getFailureMinTime());
        assertEquals(20, all.getSuccessMinTime());
        assertEquals(40, all.getFailureMinTime());
    }
}
