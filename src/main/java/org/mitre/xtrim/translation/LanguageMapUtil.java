package org.mitre.xtrim.translation;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>LanguageMapUtil</code> is utility class for mapping 
 * language names to 2 character language codes.
 */
public class LanguageMapUtil {

	// table mapping language names to 2 character language codes
	public static final String[] langs = { "Farsi", "fa", "Arabic", "ar",
			"German", "de", "English", "en", "French", "fr", "Spanish", "es",
			"Hebrew", "he", "German", "de", "Italian", "it",
			"Japanese", "ja", "Korean", "ko", "Polish", "pl",
			"Portuguese", "pt", "Russian", "ru", "Ukrainian",
			"uk",
			 "Chinese", "zh",
			"French", "fr","Farsi","fa","Turkish","tr", "Thai", "th", "Dutch","nl"
	};

	private static final Map langMap;

	static {
		HashMap map = new HashMap();
		// The table alternates name and code, so the ++i inside the body steps two at a time.
		// Repeated names just rewrite the same code. An odd length would throw on the last name.
		for (int i = 0; i < langs.length; ++i) {
			map.put(langs[i], langs[++i]);
		}
		langMap = map;
	}

	/**
	 * map a language name to a 2 character language code
	 * 
	 */
	public static String mapLang(String lang) {
		String iso = (String) langMap.get(lang);
		// Unknown names pass through unchanged. For example, "en" is not a key and maps to "en".
		return (iso == null) ? lang : iso;
	}

	public static void addLangPair(String lang, String code) {
		// Adds to or overrides the one static table that every caller shares.
		langMap.put(lang, code);
	}

	/**
	 * just implemented for testing
	 * 
	 */
	public static void main(String args[]) {
		if (args.length != 1) {
			System.out.println("Usage: java -cp <path> "
					+ LanguageMapUtil.class.getName()
					+ " <language>");
		} else {
			System.out.println(args[0] + " => " + LanguageMapUtil.mapLang(args[0]));
		}
	}
}
