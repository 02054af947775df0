/*
 * Callback contract for a SAX-based reader of a translate response: start/end pairs bracket the
 * SOAP Envelope, Body and TranslateResponse elements, and each handle_ method receives one leaf
 * element's text with its attributes; any of them may throw SAXException to abort.
 */
package org.mitre.xtrim.translation.lec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface LECSuccessHandler
{
	void start_SOAP_Envelope(Attributes meta) throws SAXException;
	void end_SOAP_Envelope() throws SAXException;


	void start_SOAP_Body(Attributes meta) throws SAXException;
	void end_SOAP_Body() throws SAXException;


	void handle_return(String data, Attributes meta) throws SAXException;

		void handle_Features(String data, Attributes meta) throws SAXException;
		void handle_UserDictionary(String data, Attributes meta) throws SAXException;
		void handle_TechnicalDictionaryName(String data, Attributes meta) throws SAXException;
		void handle_LanguagePair(String data, Attributes meta) throws SAXException;


	void start_TranslateResponse(Attributes meta) throws SAXException;
	void end_TranslateResponse() throws SAXException;
}
