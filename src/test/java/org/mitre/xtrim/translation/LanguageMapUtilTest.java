/*
 * Checks that LanguageMapUtil.mapLang turns English language names into two-letter codes and
 * returns a name it does not know unchanged.
 */
package org.mitre.xtrim.translation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageMapUtilTest {

    @Test
    public void mapsNamesAndPassesUnknownOnesThrough() {
        assertEquals("fr", LanguageMapUtil.mapLang("French"));
        assertEquals("nl", LanguageMapUtil.mapLang("Dutch"));
        assertEquals("Klingon", LanguageMapUtil.mapLang("Klingon"));
    }
}
