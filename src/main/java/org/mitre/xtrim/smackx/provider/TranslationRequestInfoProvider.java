package org.mitre.xtrim.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.mitre.xtrim.smackx.packet.TranslationRequestInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * TranslationRequestProvider will parse incoming translation requests. It really only cares
 * what the language is. If there is no language listed, we need to return the translation
 * services availible. 
 *
 */
public class TranslationRequestInfoProvider implements PacketExtensionProvider {
	static {
		// Loading this class registers the provider under the element name and namespace that a
		// TranslationRequestInfo reports.
		TranslationRequestInfo req = new TranslationRequestInfo();
		ProviderManager.addExtensionProvider(req.getElementName(),
				req.getNamespace(),
				new TranslationRequestInfoProvider());
	}
	
	public TranslationRequestInfoProvider() {
		super();
	}

	
	public PacketExtension parseExtension( XmlPullParser parser ) throws Exception {
		TranslationRequestInfo translationRequest = new TranslationRequestInfo();
		boolean done = false;
		// the language is null when the request carries no xml:lang
		String language = PacketParserUtils.getXmlLang(parser, null);
		translationRequest.setLanguage(language);
		
		// Reads up to the closing x tag, so the parser sits at the end of the extension on return.
		// All child content is skipped.
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG &&
					parser.getName().equals("x")) {
				done = true;
			}
		}
		return translationRequest;
	}
}
