package org.mitre.xtrim.translation;

import java.util.Properties;

/**
 * A translator for tests: puts the target language in brackets in front of the text after an
 * optional delay, or returns "" when failing; counts its calls.
 */
public class FakeTranslator implements GenericTranslator {
    public int calls = 0;
    public long delay = 0;
    public boolean failing = false;
    public boolean willing = true;
    public Properties props;

    public String translate(String fromCode, String toCode, String input) {
        calls++;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return "";
        }
        return failing ? "" : "[" + toCode + "] " + input;
    }

    public boolean isWillingToTranslate(String fromCode, String toCode, String input) {
        return willing;
    }

    public String[][] getSupportedLanguagePairs() {
        return new String[][] { { "en", "fr" } };
    }

    public String getTranslatorName() {
        return "Fake";
    }

    public TranslatorStatus getStatus() {
        return new TranslatorStatus(this);
    }

    public void init(Properties resource) {
        props = resource;
        failing = Boolean.valueOf(resource.getProperty("fake.failing")).booleanValue();
    }
}
