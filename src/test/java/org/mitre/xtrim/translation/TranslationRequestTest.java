/*
 * Exercises TranslationRequest.doTranslationRequest and its static cache with FakeTranslator. The
 * translator's call counter shows whether a request was answered from the cache or by the
 * translator. The tests cover repeated requests, removal by age and by use, the timeout, and the
 * rule that empty results are not cached.
 */
package org.mitre.xtrim.translation;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class TranslationRequestTest {
    private final FakeTranslator translator = new FakeTranslator();

    private String translate(String text) throws InterruptedException {
        // requests made in the same millisecond would be of equal age
        Thread.sleep(5);
        return TranslationRequest.doTranslationRequest("en", "fr", text, translator);
    }

    /**
     * Restores the static settings that a test may change, since they outlive the test.
     */
    @After
    public void reset() {
        TranslationRequest.setTimeout(10000);
        TranslationRequest.setPruneType(TranslationRequest.PRUNE_BY_AGE);
        TranslationRequest.setCacheSize(1000);
        TranslationRequest.setSingleCacheModel(true);
    }

    @Test
    public void aRepeatedRequestIsAnsweredFromTheCache() throws Exception {
        TranslationRequest.setCacheSize(10);
        assertEquals("[fr] cached", translate("cached"));
        assertEquals("[fr] cached", translate("cached"));
        assertEquals(1, translator.calls);
    }

    @Test
    public void aFullCacheDropsTheOldestRequest() throws Exception {
        // With room for two: a and b are translated (2 calls), and the repeat of a is a hit. Then
        // c removes b, because the repeat renewed a's age, so a is still cached (3 calls) and b
        // must be translated again (4).
        TranslationRequest.setCacheSize(2);
        translate("a");
        translate("b");
        translate("a");
        translate("c");
        assertEquals(3, translator.calls);
        translate("a");
        assertEquals(3, translator.calls);
        translate("b");
        assertEquals(4, translator.calls);
    }

    @Test
    public void pruningByUseDropsTheLeastUsedRequest() throws Exception {
        // a is used twice and b only once, so c removes b. a is then a hit (3 calls), and b needs
        // the translator again (4).
        TranslationRequest.setPruneType(TranslationRequest.PRUNE_BY_USE);
        TranslationRequest.setCacheSize(2);
        translate("a");
        translate("a");
        translate("b");
        translate("c");
        translate("a");
        assertEquals(3, translator.calls);
        translate("b");
        assertEquals(4, translator.calls);
    }

    @Test
    public void aTranslationPastTheTimeoutGivesEmpty() throws Exception {
        // A 100 ms timeout against a 2000 ms translator delay makes the request return "".
        TranslationRequest.setTimeout(100);
        translator.delay = 2000;
        assertEquals("", translate("slow"));
        // the failed request is not kept: the next one is tried again
        translator.delay = 0;
        assertEquals("[fr] slow", translate("slow"));
    }

    @Test
    public void anEmptyTranslationIsNotKept() throws Exception {
        translator.failing = true;
        assertEquals("", translate("failed"));
        translator.failing = false;
        assertEquals("[fr] failed", translate("failed"));
        assertEquals(2, translator.calls);
    }

    @Test
    public void anEmptyTranslationIsNotKeptInTheTranslatorsOwnCache() throws Exception {
        // With a separate cache for each translator, the empty result is kept out of the
        // translator's own cache too.
        TranslationRequest.setSingleCacheModel(false);
        translator.failing = true;
        assertEquals("", translate("own"));
        translator.failing = false;
        assertEquals("[fr] own", translate("own"));
    }
}
