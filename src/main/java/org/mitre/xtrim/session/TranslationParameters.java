package org.mitre.xtrim.session;

/**
 * Holds only string constants. Classes implement it to use these names unqualified, as LeaQueue
 * does.
 */
public interface TranslationParameters {
	
	/** name-space fragment used in translation request/response messages 
	 * to set an extension map in the xmpp message.
	 * **/
	static final String
		M_TYPE 				= "mtype",
		TRANSLATION_REQUEST = "translationRequest",
		PAIRS_INFO 			= "pairsInfo",
		TRANSLATION_ANSWER 	= "translationAnswer",
		SRC_LANG 			= "srcLang",
		DST_LANG 			= "dstLang",
		RES_TYPE 			= "resType",
		SUCCESS 			= "success",
		FAILURE 			= "failure";

}
