package org.mitre.xtrim.translation;

import java.util.Properties;

public interface GenericTranslator {
	/**
	 * Marker that translate returns on failure. Callers compare it with ==, so an implementation
	 * must return this exact constant and not an equal string.
	 */
	static final String ERROR = '\0' + "error" + '\0';

	/**
	 * Return String[][] supported language pairs (e.g. x, y).
	 * 
	 */
	public String[][] getSupportedLanguagePairs();

	/**
	 * This method takes a source language code, a target language code, and
	 * something to translate. It returns the translation.
	 * 
	 */
	public String translate(String fromCode, String toCode, String input);

	/**
	 * Return String TranslateName.
	 * 
	 */
	public String getTranslatorName();

	/**
	 * Return TranslatorStatus.
	 * 
	 */
	public TranslatorStatus getStatus();

	/**
	 * This method takes a source language code, a target language code, and
	 * something to translate. It returns whether the Translator is willing to
	 * translate the input. If it returns false, the translation will not
	 * happen.
	 * 
	 */
	public boolean isWillingToTranslate(String fromCode, String toCode,
			String input);

	/**
	 * The actual implementation of the translator initialization.
	 * 
	 */
	public void init(Properties resource);

}
