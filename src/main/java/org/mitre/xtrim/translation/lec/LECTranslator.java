package org.mitre.xtrim.translation.lec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.mitre.xtrim.translation.GenericTranslator;
import org.mitre.xtrim.translation.LanguageMapUtil;
import org.mitre.xtrim.translation.TranslatorStatus;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XTrIM translator which communicates with a LEC translation server
 * via a SOAP HTTP POST interface.
 *
 */

public class LECTranslator implements GenericTranslator {

	private Logger logger;

	private static final String NEWLINE = "\n";
	private static final String XML_LT = "<";
	private static final String XML_GT = ">";
	private static final String XML_QUOTE = "\"";
	private static final String XML_EQUALS = "=";
	private static final String XML_SPACER = " ";
	private static final String XML_HEADER = "<?xml version=\"1.0\" ?>"+NEWLINE;
	private static final String XML_CLOSE_TAG_MARKER = "/";

	private static final String USER_DICTIONARY_PREFIX = "UDs_";
	private static final String TECHNICAL_DICTIONARY_PREFIX = "TDs_";

	//names for attributes
	private static final String ATTRIB_NAME = "Name";
	private static final String MISC_HTML = "HTML"; //option mark for translations

	private static final String ATTRIB_XML_SPACE = "xml:space";
	private static final String MISC_PRESERVE = "preserve";

	private static final String TAG_SOURCE_LANG = "t:sourceLang";
	private static final String TAG_TARGET_LANG = "t:targetLang";
	private static final String TAG_UI_LANG = "t:uiLang";
	private static final String TAG_TICKET_VALUE = "TicketValue";
	private static final String TAG_T_OPTION = "t:Option";
	private static final String TAG_T_OPTIONS = "t:Options";
	private static final String TAG_SOURCE_TEXT = "sourceText";
	private static final String TAG_TRANSLATE = "Translate";

	private static final String CMD_TRANSLATION = "Translation";
	private static final String CMD_LANGUAGES = "GetInstalledLanguagePairs";
	private static final String CMD_GETENGINEFEATURES = "GetEngineFeatures";

	private static final String TAG_SOAP_BODY = "SOAP:Body";

	private static final String ATTRIB_XMLNS_T = "xmlns:t";
	private static final String MISC_LOGOMEDIA_URN = "urn:LogoMedia.net-TranslationServer";

	private static final String ATTRIB_XMLNS_SOAP = "xmlns:SOAP";
	private static final String MISC_SOAP_URL = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String ATTRIB_SOAP_ENCODING_STYLE = "SOAP:encodingStyle";
	private static final String MISC_ENCODING_URL = "http://schemas.xmlsoap.org/soap/encoding/";

	private static final String TAG_SOAP_ENVELOPE = "SOAP:Envelope";

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String SOAP_TYPE = "application/soap+xml";

	private static final String METHOD_POST = "POST";
	private static final String UTF8 = "UTF-8";

	private static final boolean DEBUG = false;

	public static final int EXIT_INVALID_URL = 8;
	public static final int EXIT_INVALID_DICTIONARY = 9;
	
	//property key for URL of the LEC server
	public static final String RESOURCE_SERVER_URL = "server";
	//property key for ticket value
	public static final String RESOURCE_TICKET = "ticket";
	//all lec specific properties start with this key
	public static final String LEC_PREFIX = "lec";
	//property key for all languages, space delimited list
	public static final String LANGUAGES_KEY = "languages";
	//property key for UIName prefix, appended with language, value is the UIName
	public static final String UINAME_KEY = "uiname";
	//property key prefix for technical dictionaries, values are the target language
	//followed by dictionary names, separated by commas
	public static final String TECHNICAL_DICTIONARY_KEY = "td";
	//property key prefix for user dictionaries, values are the target language
	//followed by dictionary names, separated by commas
	public static final String USER_DICTIONARY_KEY = "ud";
	
	//this value should be true or false, determines whether lots of debugging
	//output is printed to the console
	public static final String DEBUG_KEY = "debug";
	
	public static final String SUPPORTED_LANGUAGE_PAIRS = "languagePairs";

	TranslatorStatus stats;

	//url of server
	URL serverURL;

	//handler for parsing translations
	LECSuccessHandlerImpl handler;

	//lookup table from "startLang:endLang" string to a vector of technical dictionaries
	HashMap tdictMap;
	//lookup table from "startLang:endLang" string to a vector of user dictionaries
	HashMap udictMap;

	//properties passed to init
	Properties props;

	//whether debugging output is produced
	boolean debug;

	//ticket value for all requests
	String ticket;

	//two dimensional array of language pairs from, to
	String[][] supportedPairs;

	//stream for debugging output
	PrintWriter debugOut;

	private void log(String message) {
		if (logger != null) logger.log(Level.INFO, message);
		if (debug) System.err.println("LECTranslator: "+message);
	}

	private void logConfig(String message) {
		if (logger != null) logger.log(Level.CONFIG, "LECTranslator CONFIG: "+message);
		if (debug) System.err.println("LECTranslator CONFIG: "+message);
	}

	private void logError(String message) {
		logError(message, null);
	}
	private void logError(String message, Throwable t) {
		// The message and trace go only to standard error; the logger receives just a fixed marker
		// text.
		System.err.println(message);
		if (t != null) t.printStackTrace();
		if (logger != null) logger.log(Level.WARNING, "LECTranslator ERROR");
	}

	private void debug(String message) {
		debug(message, null);
	}

	private void debug(String message, Throwable t) {
		if (debug) {
			try {
				// The UTF-8 writer on standard error is created on first use; if it cannot be
				// created, a writer with the platform default encoding is used.
				if (debugOut == null) debugOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.err, UTF8)));
			} catch (IOException iox) {
				iox.printStackTrace();
				debugOut = new PrintWriter(System.err);
			}
			debugOut.println(message);
			debugOut.flush();
			if (t != null) t.printStackTrace(debugOut);
		}

		//write to log
		if (logger != null) {
			// Messages go to the logger at FINER even when debug is off.
			logger.log(Level.FINER, message, t);
		}
	}

	/**
	 * Constructs a new LECTranslator configured from the given properties.
	 */
	public LECTranslator(Properties props) {
		logger = Logger.getLogger(LECTranslator.class.getName());
		stats = new TranslatorStatus(this);
		handler = new LECSuccessHandlerImpl();
		tdictMap = null;
		udictMap = null;
		this.props = null;
		ticket = "";
		supportedPairs = new String[0][0];
		debugOut = null;
		// Fields are reset to their defaults first, since init relies on the maps being null until
		// a dictionary entry is found.
		init(props);
	}

	/**
	 * Constructs an unconfigured LECTranslator; init must be called before use.
	 */
	public LECTranslator() {
		logger = Logger.getLogger(LECTranslator.class.getName());
		stats = new TranslatorStatus(this);
		handler = new LECSuccessHandlerImpl();
		tdictMap = null;
		udictMap = null;
		props = null;
		ticket = "";
		supportedPairs = new String[0][0];
		// serverURL stays null until init runs, and every request needs it.
		debugOut = null;
	}

	private Vector getTechnicalDictionaries(String from, String to) {
		return tdictMap == null ? null : (Vector)(tdictMap.get(from+":"+to));
	}

	private Vector getUserDictionaries(String from, String to) {
		return udictMap == null ? null : (Vector)(udictMap.get(from+":"+to));
	}

	/**
	 * Gets the String[] for the appropriate resource, breaking up the value into different
	 * tokens on spaces.  This method will return null if there is no relative property.
	 */
	String[] getResourceTokenized(String key) {
		return getResourceTokenized(key, " ");
	}

	/**
	 * Gets the String resource for the given key
	 */
	String getResourceString(String key) {
		// All keys are looked up under the "lec." prefix, e.g. "server" reads lec.server.
		return props.getProperty(LEC_PREFIX+"."+key);
	}

	/**
	 * Gets the String[] for the appropriate resource, breaking up the value into different
	 * tokens based on the given delimiter.  This method will return null if there is
	 * no relative property.
	 */
	String[] getResourceTokenized(String key, String delim) {
		// StringTokenizer drops empty tokens, so repeated delimiters add no entries; an empty
		// value gives a zero-length array, not null. Tokens keep surrounding spaces of other
		// kinds, which is why init trims dictionary entries.
		String s = getResourceString(key);
		if (s == null) return null;
		StringTokenizer tokenizer = new StringTokenizer(s, delim);
		String[] res = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			res[i] = tokenizer.nextToken();
			i++;
		}

		return res;
	}

	/**
	 * Queries the server for the language pairs it has installed, one per line.
	 * Example:		English:French
	 *				English:Spanish
	 *				French:English
	 *				Spanish:English
	 */
	public String queryLanguagePairs() {
		handler.clearLanguagePairs();
		processRequest(CMD_LANGUAGES, "", handler);
		StringBuffer sb = new StringBuffer (111);
		for (Iterator i = handler.getLanguagePairs().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry)(i.next());
			sb.append(e.getKey()).append(':').append(e.getValue());
			// Pairs are joined with newlines and no trailing newline; with no pairs the result is
			// an empty string.
			if (i.hasNext()) sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Get the dictionaries, both technical and user, for this translator.
	 * This is a somewhat expensive method to run which returns simply the
	 * set of available technical and user dictionaries.
	 *
	 * @param fromLang the start language by full name i.e English
	 * @param toLang the end language by full name i.e French
	 * @param uiLang the ui laguage by full name, will most likely be the start language
	 * @param paths a list of paths to folders containing user dictionaries,
	 * can be null in the case your dictionaries aren't needed
	 *
	 * @return 2 element array, with the first element being the string set of technical dicts
	 * and the second being the set of user dicts, or null if none present
	 */
	public Set[] queryDictionaries(String fromLang, String toLang, String uiLang, String[] paths) {
		String[] options;
		if (paths != null) {
			// Each path becomes two entries, a Name entry and then the path, e.g. 2 paths give 4
			// entries: Name=UDFolders_0, p0, Name=UDFolders_1, p1.
			options = new String[paths.length << 1];
			for (int i = 0; i < paths.length; i++) {
				int index = i << 1;
				options[index] = "Name=UDFolders_"+i;
				options[index+1] = paths[i];
			}
		} else {
			// With no paths, a single option whose value is one space is still sent; " " does not
			// match the Name=Value pattern, so it is emitted as a value.
			options = new String[] { "Name=UDFolders_0", " " };
		}
		queryEngineFeatures(fromLang, toLang, uiLang, options);
		Set[] dicts = new Set[2];
		List c;
		c = handler.getTechnicalDictionaries();
		dicts[0] = (c != null) ? new HashSet(c) : null;
		c = handler.getUserDictionaries();
		dicts[1] = (c != null) ? new HashSet(c) : null;
		if (debug) debug(new StringBuffer("QueryDictionaries(").append(fromLang).append(", ").append(toLang).append("):\n")
						 .append("\tTechnical: ").append(dicts[0]).append("\n")
						 .append("\tUser:      ").append(dicts[1]).append("\n")
						 .toString());
		// null is returned only when both lists are absent; otherwise either element may still be
		// null. Duplicate names collapse in the sets.
		if (dicts[0] == null && dicts[1] == null) return null;
		return dicts;
	}


	public String queryEngineFeatures(String fromLang, String toLang, String uiLang, String[] options) {
		// All four feature results are cleared first, so a failed request leaves them cleared
		// rather than holding the previous query's values; the returned string does not depend on
		// whether the request succeeded.
		handler.clearUserDictionaries();
		handler.clearTechnicalDictionaries();
		handler.clearFeatures();
		handler.clearFeatureList();
		String request = XML_HEADER+buildFeaturesRequest(
			LanguageMapUtil.mapLang(fromLang),
			LanguageMapUtil.mapLang(toLang),
			LanguageMapUtil.mapLang(uiLang), options);
		processRequest(CMD_GETENGINEFEATURES, request, handler);
		return handler.getFeatures();
	}//queryEngineFeatures()

	/**
	 * Creates the engine features request.
	 *
	 * @param startLang the starting language to translate from
	 * @param endLang the ending language to translate to
	 *
	 * @param uiLang the UI language
	 * @param options option entries; Name=Value entries set attributes for the next option value
	 *
	 * @return an XML string containing the request for the above values
	 */
	protected String buildFeaturesRequest(String startLang, String endLang, String uiLang, String[] options) {
		return buildRequest(buildSoapBody(buildFeaturesTag(startLang, endLang, uiLang, options)));
	}

	/**
	 * Builds the language and option tags of an engine features request.
	 *
	 * @param startLang the source language to translate from
	 * @param endLang the target language translate to
	 * @param uiLang the desired UI language
	 * @param options option entries; Name=Value entries set attributes for the next option value
	 *
	 * @return an XML string holding the tags for the specified parameters
	 */
	protected String buildFeaturesTag(String startLang, String endLang, String uiLang, String[] options) {
		StringBuffer sb = new StringBuffer();

		HashMap attribs = new HashMap();
		try {
			sb.append(buildCompleteTag(TAG_SOURCE_LANG, startLang, null));
			sb.append(buildCompleteTag(TAG_TARGET_LANG, endLang, null));
			sb.append(buildCompleteTag(TAG_UI_LANG, uiLang, null));

			//build the Options object with the Option objects, if there are any
			Pattern attribPat = Pattern.compile("([\\w]+)=\"?([\\w]+)\"?", Pattern.CASE_INSENSITIVE);
			for (int i = 0; i < options.length; i++) {
				Matcher m = attribPat.matcher(options[i]);
				if (m.matches()) {
					String attrib = m.group(1);
					String value = m.group(2);
					attribs.put(attrib, value);
				} else {
					// Collected Name=Value entries become attributes of the next value only and
					// are then cleared, so each value gets its own t:Options wrapper. A value with
					// no preceding entry gets no attributes, and trailing Name=Value entries with
					// no value after them are dropped.
					String tmp = buildCompleteTag(TAG_T_OPTION, escapeXml(options[i]), attribs);
					sb.append(buildCompleteTag(TAG_T_OPTIONS, tmp, null));
					attribs.clear();
				}
			}

			return sb.toString();
		} finally {
			attribs.clear(); attribs = null;
			sb = null;
		}
	}//buildFeaturesTag()


	/**
	 * Translates the text string parameter
	 *
	 * @param startLang the language of the given content to translate from
	 * @param endLang the language of the return value
	 * @param content the text to translate
	 *
	 * @return the string in startLang translated into endLang.
	 */
	public String translate(String startLang, String endLang, String content) {
		if (debug) {
			debug(new StringBuffer("startLang: ").append(startLang).append(" endLang: ").append(endLang).toString());
			debug(new StringBuffer("orig text: ").append(content).toString());
		}
		// The elapsed time covers building the request, the server round trip and parsing.
		long time = System.currentTimeMillis();
		String request = XML_HEADER+buildTranslationRequest(
			LanguageMapUtil.mapLang(startLang),
			LanguageMapUtil.mapLang(endLang),
			content);
		// All requests share the one handler, so its result is cleared first and read right after
		// this request.
		handler.clearTranslation();
		String translation = null;
		if (processRequest(CMD_TRANSLATION, request, handler)) {
			translation = handler.getTranslation();
		}
		if (debug) debug(new StringBuffer("translation: ").append(translation).toString());
		time = System.currentTimeMillis() - time;
		if (translation == null) {
			updateStats(true, time);
			// Failures return this marker string rather than null, and are counted as failures in
			// the status.
			return ERROR;
		} else {
			updateStats(false, time);
			return translation;
		}
	}
	/**
	 * Creates the request.
	 *
	 * @param startLang the starting language to translate from
	 * @param endLang the ending language to translate to
	 * @param content the content to translate
	 *
	 * @return an XML string containing the request for the above values
	 */
	protected String buildTranslationRequest(String startLang, String endLang, String content) {
		return buildRequest(buildSoapBody(buildTranslateTag(startLang, endLang, content)));
	}

	/**
	 * Builds a Translate tag with the specified parameters
	 *
	 * @param startLang the source language to translate from
	 * @param endLang the target language translate to
	 * @param content the text to translate
	 *
	 * @return an XML string representing the Translate tag
	 */
	protected String buildTranslateTag(String startLang, String endLang, String content) {
		StringBuffer sb = new StringBuffer();
		StringBuffer tmp = new StringBuffer();
		HashMap attribs = new HashMap();
		try {
			sb.append(buildCompleteTag(TAG_SOURCE_LANG, startLang, null));
			sb.append(buildCompleteTag(TAG_TARGET_LANG, endLang, null));
			sb.append(buildCompleteTag(TAG_TICKET_VALUE, ticket, null));

			if (tdictMap != null) {
				Vector dicts = (Vector)tdictMap.get(startLang+":"+endLang);
				if (dicts != null && dicts.size() > 0) {
					Iterator i = dicts.iterator();
					int j = 0;
					String dict;
					while (i.hasNext()) {
						dict = (String)i.next();
						attribs.clear();
						attribs.put(ATTRIB_NAME, TECHNICAL_DICTIONARY_PREFIX+j);
						tmp.append(buildCompleteTag(TAG_T_OPTION, dict.trim(), attribs));
						j++;
					}
				}
			}

			if (udictMap != null) {
				Vector dicts = (Vector)udictMap.get(startLang+":"+endLang);
				if (dicts != null && dicts.size() > 0) {
					Iterator i = dicts.iterator();
					int j = 0;
					String dict;
					while (i.hasNext()) {
						dict = (String)i.next();
						attribs.clear();
						attribs.put(ATTRIB_NAME, USER_DICTIONARY_PREFIX+j);
						tmp.append(buildCompleteTag(TAG_T_OPTION, dict.trim(), attribs));
						j++;
					}
				}
			}
			attribs.clear();
			attribs.put(ATTRIB_NAME, MISC_HTML);
			// The HTML option is always sent with value 0 and always follows the technical (TDs_0,
			// TDs_1, ...) and user (UDs_0, ...) dictionary options, all inside one t:Options
			// element.
			tmp.append(buildCompleteTag(TAG_T_OPTION, "0", attribs));

			sb.append(buildCompleteTag(TAG_T_OPTIONS, tmp.toString(), null));

			attribs.clear();
			// xml:space="preserve" asks the server to keep whitespace in the source text; the
			// content is escaped, but the ticket and language values are inserted as given.
			attribs.put(ATTRIB_XML_SPACE, MISC_PRESERVE);
			sb.append(buildCompleteTag(TAG_SOURCE_TEXT, escapeXml(content), attribs));

			return buildCompleteTag(TAG_TRANSLATE, sb.toString(), null);
		} finally {
			attribs.clear(); attribs = null;
			tmp = null;
			sb = null;
		}
	}

	/**
	 * Processes an XML request for languages or a translation.
	 *
	 * @param command the command to request ("GetInstalledLanguagePairs" for
	 *                languages, "Translation" for a translation)
	 * @param request the text string to send to the translation server
	 * @param handler the LECSuccessHandler used to process an XML
	 *                response from the translation server
	 *
	 * @return true if the request succeeds, false if it does not
	 */
	protected boolean processRequest(String command, String request, LECSuccessHandler handler) {

		BufferedReader in = null;
		StringWriter outS = null;
		PrintWriter out = null;
		Throwable thrown = null;
		String message = null;
		try {
			String server = serverURL.toString();
			// The command becomes the last path segment: a server URL ending in "ts" gets
			// "/Translation" appended, one ending in "/" gets just "Translation".
			server += ((server.charAt(server.length()-1) == '/') ? command : "/"+command);
			URL url = new URL(server);
			//open a connection to the translation server
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod(METHOD_POST);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			//request for SOAP document from the translation server
			con.setRequestProperty( CONTENT_TYPE, SOAP_TYPE);

			//send the request to the translation server
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), UTF8)));
			out.write(request);
			out.flush();
			// The request body must be complete and closed before the response code or input
			// stream is read, since the connection sends the request at that point.
			out.close();

			if (debug) {
				debug("Connection to "+con);
				outS = new StringWriter();
				// out is deliberately rebound here so the request text and, later, the response
				// lines collect in outS for one debug message; outS is emptied after each use.
				out = new PrintWriter(outS);
				out.write(request);
				out.flush();
				debug(outS.toString()+"\nResponse code: "+con.getResponseCode()+
					"\nResponse message: "+con.getResponseMessage());
				outS.getBuffer().setLength(0);
				InputStream ins = con.getErrorStream();
				if (ins != null) {
					in = new BufferedReader(new InputStreamReader(ins, UTF8));
					String tmp = null;
					while ((tmp = in.readLine()) != null) {
						debug("Err Stream: "+tmp);
					}
				}
			}

			//read the XML response from the translation server
			in = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF8));

			String tmp = null;
			StringBuffer response = new StringBuffer();
			debug("Start response:");
			// readLine strips line terminators, so the response is handed to the parser as one
			// line with the original line breaks removed.
			while ((tmp = in.readLine()) != null) {
				// When debug is on, out was rebound above to the StringWriter-backed writer, so
				// response lines are echoed into outS; the connection writer it first held is
				// already closed. Without debug, this branch never touches out.
				if (debug && (tmp.trim().length() > 0)) out.println(tmp);
				response.append(tmp);
			}
			if (debug) {
				out.flush();
				debug(outS.toString()+"\nEnd response.");
				outS.getBuffer().setLength(0);
			}

			//handle the response
			LECSuccessParser.parse(new InputSource(new StringReader(response.toString())), handler);
			return true;
		} catch (IOException ex) {
			thrown = ex;
		} catch (SAXException ex) {
			thrown = ex;
		} catch (ParserConfigurationException ex) {
			thrown = ex;
		} finally {
			// the response is read to its end or failed; closing it frees the connection
			if (in != null) try { in.close(); } catch (IOException ex) {}
		}
		if ((thrown != null) && (message == null)) {
			message = "Exception processing "+command+" request";
		}
		logError(message, thrown);
		return false;
	}

	/**
	 * Builds a SOAP envelope tag with the specified content
	 *
	 * @param content the content of the envelope
	 *
	 * @return an XML string representing the envelope tag
	 */
	protected String buildRequest(String content) {
		HashMap attribs = new HashMap();
		try {
			attribs.put(ATTRIB_XMLNS_SOAP, MISC_SOAP_URL);
			attribs.put(ATTRIB_SOAP_ENCODING_STYLE, MISC_ENCODING_URL);
			return buildCompleteTag(TAG_SOAP_ENVELOPE, content, attribs);
		} finally {
			attribs.clear(); attribs = null;
		}
	}

	/**
	 * Builds a SOAP body tag with the specified content
	 *
	 * @param content the content of the body
	 *
	 * @return an XML string representing the body tag
	 */
	protected String buildSoapBody(String content) {
		HashMap attribs = new HashMap();
		try {
			attribs.put(ATTRIB_XMLNS_T, MISC_LOGOMEDIA_URN);
			return buildCompleteTag(TAG_SOAP_BODY, content, attribs);
		} finally {
			attribs.clear(); attribs = null;
		}
	}

	/**
	 * Builds a tag (i.e. <tagName attributeKey=attributeValue>content</tagName>)
	 *
	 * @param tagName the tag name
	 * @param content the content contained within the tag
	 * @param attributes any attributes to include within the tag (can be null)
	 * @return an XML string representing the desired tag
	 */
	public static final String buildCompleteTag(String tagName, String content, HashMap attributes) {
		StringBuffer tagBuffer = new StringBuffer(XML_LT);
		tagBuffer.append(tagName);

		// Attributes come out in HashMap iteration order, which is unspecified.
		if (attributes != null && !attributes.isEmpty()) {
			Iterator it = attributes.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)(it.next());
				String value = (String)(attributes.get(key));
				tagBuffer.append(XML_SPACER);
				tagBuffer.append(key);
				tagBuffer.append(XML_EQUALS);
				tagBuffer.append(XML_QUOTE);
				tagBuffer.append(value);
				tagBuffer.append(XML_QUOTE);
			}
		}//if...

		tagBuffer.append(XML_GT);
		// Content is inserted as is, so callers must escape text content; attribute values are not
		// escaped either. A null content appends the text "null".
		tagBuffer.append(content);
		tagBuffer.append(XML_LT);
		tagBuffer.append(XML_CLOSE_TAG_MARKER);
		tagBuffer.append(tagName);
		tagBuffer.append(XML_GT);
		// Every tag ends with a newline, so nested tags are separated by newlines inside their
		// parent.
		tagBuffer.append(NEWLINE);
		return tagBuffer.toString();
	}

	/**
	 * Encodes plain text for use as XML character data.
	 */
	private static String escapeXml(String s) {
		// null is returned unchanged; all five XML special characters are replaced, so the result
		// is usable both as element text and inside quoted attributes.
		if (s == null) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * uses the properies defined and attempts to connect to the LEC server and perform
	 * the options specified by command line arguments
	 */
	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		// args[0] must name the properties file; it is loaded before any option is read.
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		LECTranslator trans = new LECTranslator(props);
		boolean queryLangs = false;
		boolean queryFeatures = false;
		boolean queryTranslate = false;
		boolean queryDictionaries = false;
		String from = "English";
		String to = "French";
		String ui = "English";
		String transString = "";
		int i = 1;
		if (args.length > 1) {
			for (; i < args.length; i++) {
				if (args[i].equals("-languages")) {
					queryLangs = true;
				} else if (args[i].equals("-features")) {
					queryFeatures = true;
					// -features and -dict end option parsing; every argument after them is passed
					// on as feature options or user dictionary paths.
					++i;
					break;
				} else if (args[i].startsWith("-dict")) {
					queryDictionaries = true;
					++i;
					break;
				} else if (args[i].equals("-translate")) {
					queryTranslate = true;
					++i;
					// -translate, -from, -to and -ui each take the following argument as their
					// value.
					transString = args[i];
				} else if (args[i].equals("-from")) {
					++i; from = args[i];
				} else if (args[i].equals("-to")) {
					++i; to = args[i];
				} else if (args[i].equals("-ui")) {
					++i; ui = args[i];
				}
			}//for...args
		}//if...args.length
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out, UTF8)));
		if (queryLangs) {
			out.println(trans.queryLanguagePairs());
		} else if (queryFeatures) {
			String[] featuresOptions = new String[0];
			if (args.length-i > 0) {
				featuresOptions = new String[args.length-i];
				System.arraycopy(args, i, featuresOptions, 0, featuresOptions.length);
			}
			// Adds line breaks for display: "<a>x</a>" becomes "<a>", "x", "</a>" on separate
			// lines, while adjacent "><" are left joined.
			String features = trans.queryEngineFeatures(from, to, ui, featuresOptions)
								   .replaceAll("([^>])([<])", "$1\n$2")
								   .replaceAll("([^>][>])([^>])", "$1\n$2");
			out.println("Query for "+from+" to "+to+" engine, in UI language "+ui+":\n"+features);
		} else if (queryDictionaries) {
			String[] paths = null;
			if (args.length-i > 0) {
				paths = new String[args.length-i];
				System.arraycopy(args, i, paths, 0, paths.length);
			}
			Set[] dicts = trans.queryDictionaries(from, to, ui, paths);
			out.println("Dictionaries for "+from+" to "+to+" engine, in UI language "+ui+":");
			out.println("\tTechnical: "+(dicts != null ? dicts[0] : null));
			out.println("\tUser:      "+(dicts != null ? dicts[1] : null));
		} else if (queryTranslate) {
			out.println(trans.translate(from, to, transString));
		} else {
			// With no recognized flag, args[1] and args[2] are used as source and target
			// languages, so at least three arguments are needed.
			out.println(trans.translate(args[1], args[2], "Hello World!"));
		}
		out.flush();
	}//main()

	public boolean isWillingToTranslate(String startLang, String endLang, String content) {
		return true;
	}

	public String getTranslatorName() {
		return "LEC";
	}

	private void updateStats(boolean error, long time) {
		if (error) {
			stats.failure(0, time);
		} else {
			stats.success(0, time);
		}
	}

	public TranslatorStatus getStatus() {
		return stats;
	}

	/**
	 * Configures the translator from a properties file.  The file must have
	 * a languages property listing the languages, and a uiname for each:
	 *
	 * lec.languages = Fr En Sp
	 * lec.uiname.Fr = French
	 * lec.uiname.En = English
	 * lec.uiname.Sp = Spanish
	 *
	 * Technical and user dictionaries are given per source language, numbered
	 * from 0, as the target language followed by dictionary names:
	 *
	 * lec.td.En0 = Fr, HTEn
	 * lec.td.En1 = Sp, HTEn
	 * lec.td.Fr0 = En, HTFr
	 * lec.ud.En0 = De, UserDict
	 *
	 * The requested dictionaries are checked against those installed on the
	 * server, and the program exits if any are missing.
	 */
	public void init(Properties props) {
		this.props = props;
		String debugString = getResourceString(DEBUG_KEY);
		// Anything other than "true" (any case), including an absent property, turns debug off.
		// This is read first so later config messages can print.
		debug = Boolean.valueOf(debugString);
		try {
			serverURL = new URL(getResourceString(RESOURCE_SERVER_URL));
		} catch (MalformedURLException e) {
			logError("Invalid URL in configuration: "+e, e);
			e.printStackTrace(System.err);
			// A missing lec.server property also ends up here, since a null URL string is rejected
			// as malformed; the JVM exits with code 8.
			System.exit(EXIT_INVALID_URL);
		}
		logConfig("Using server at "+serverURL);
		ticket = getResourceString(RESOURCE_TICKET);
		if (ticket == null) {
			// An absent ticket is sent as an empty TicketValue element.
			ticket="";
		} else {
			logConfig("LEC Ticket set");
		}
		String[] languages = getResourceTokenized(LANGUAGES_KEY);
		logConfig("Languages: "+(languages == null ? null : Arrays.asList(languages)));
		// Without lec.languages, init stops here: no dictionaries are loaded or verified and
		// supportedPairs stays empty.
		if (languages == null) return;
		//set up initial language --> uiname mappings
		String uiname;
		for (int i = 0; i < languages.length; i++) {
			uiname = getResourceString(UINAME_KEY+"."+languages[i]);
			// uiname is passed on even when its lec.uiname.<lang> property is absent.
			LanguageMapUtil.addLangPair(uiname, languages[i]);
			logConfig("UIName for "+languages[i]+": "+uiname);
		}//for...languages
		//the following two loops collect requested dictionaries
		HashMap requestedDictPairs = new HashMap();
		for (int i = 0; i < languages.length; i++) {
			int j = 0;
			while (true) {
				// Keys are read as lec.td.<lang>0, lec.td.<lang>1, ... and the scan stops at the
				// first missing number, so with En0 and En2 only En0 is read. An entry with only a
				// target language is skipped but still counts toward the numbering.
				String[] dictPair = getResourceTokenized(TECHNICAL_DICTIONARY_KEY+"."+languages[i]+j, ",");
				if (dictPair == null) break;
				if (dictPair.length > 1) {
					for (int k = 0; k < dictPair.length; k++) dictPair[k] = dictPair[k].trim();
					String toLang = dictPair[0];
					Vector dicts = new Vector(Arrays.asList(dictPair));
					dicts.remove(0); //1st element is the to language, which is redundant
					if (tdictMap == null) {
						tdictMap = new HashMap();
					}
					// A later entry for the same source and target replaces an earlier one's
					// dictionary list.
					tdictMap.put(languages[i]+":"+toLang, dicts);
					logConfig("Requested Technical dictionaries for "+languages[i]+":"+toLang+": "+dicts);
					// requestedDictPairs maps each source language to the set of target languages
					// named by any td or ud entry; this drives the server check below.
					HashSet s = (HashSet)requestedDictPairs.get(languages[i]);
					if (s == null) s = new HashSet();
					s.add(toLang);
					requestedDictPairs.put(languages[i], s);
				}
				j++;
			}//while...
		}//for...languages
		for (int i = 0; i < languages.length; i++) {
			int j = 0;
			while (true) {
				String[] dictPair = getResourceTokenized(USER_DICTIONARY_KEY+"."+languages[i]+j, ",");
				if (dictPair == null) break;
				if (dictPair.length > 1) {
					for (int k = 0; k < dictPair.length; k++) dictPair[k] = dictPair[k].trim();
					String toLang = dictPair[0];
					Vector dicts = new Vector(Arrays.asList(dictPair));
					dicts.remove(0); //1st element is the to language, which is redundant
					if (udictMap == null) {
						udictMap = new HashMap();
					}
					udictMap.put(languages[i]+":"+toLang, dicts);
					logConfig("Requested User dictionaries for "+languages[i]+":"+toLang+": "+dicts);
					HashSet s = (HashSet)requestedDictPairs.get(languages[i]);
					if (s == null) s = new HashSet();
					s.add(toLang);
					requestedDictPairs.put(languages[i], s);
				}
				j++;
			}//while...
		}//for...languages
		LinkedList missing = new LinkedList();
		for (Iterator i = requestedDictPairs.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry)i.next();
			String from = (String)e.getKey();
			HashSet s = (HashSet)(e.getValue());
			for (Iterator j = s.iterator(); j.hasNext(); ) {
				String to = (String)(j.next());
				Vector tds = getTechnicalDictionaries(from, to);
				Vector uds = getUserDictionaries(from, to);
				logConfig("Verifying dictionaries for "+from+" to "+to+"...");
				// Each source/target pair is checked against the server with UI language "en" and
				// no user folders, so serverURL must already be set.
				Set[] installedDictionaries = queryDictionaries(from, to, "en", null);
				if (tds != null && (installedDictionaries == null || installedDictionaries[0] == null
						|| !installedDictionaries[0].containsAll(tds))) {
					// The missing set is the requested names minus those the server reported; if
					// the server reported none, every requested name is missing.
					HashSet miss = new HashSet(tds);
					if (installedDictionaries != null && installedDictionaries[0] != null) {
						miss.removeAll(installedDictionaries[0]);
					}
					String msg = "Missing Technical dictionaries for "+from+" to "+to+": "+miss;
					logConfig(msg);
					missing.add(msg);
					// installedDictionaries may be null here; the catch keeps this debug output
					// from aborting init.
					if (debug) try {
						debug("Missing "+miss+" from "+installedDictionaries[0]);
					} catch (RuntimeException re) {}
				} else if (tds != null) {
					logConfig("Verified technical dictionaries for "+from+" to "+to+": "+tds);
				}
				if (uds != null && (installedDictionaries == null || installedDictionaries[1] == null
						|| !installedDictionaries[1].containsAll(uds))) {
					HashSet miss = new HashSet(uds);
					if (installedDictionaries != null && installedDictionaries[1] != null) {
						miss.removeAll(installedDictionaries[1]);
					}
					String msg = "Missing User dictionaries for "+from+" to "+to+": "+miss;
					logConfig(msg);
					missing.add(msg);
					if (debug) try {
						debug("Missing "+miss+" from "+installedDictionaries[1]);
					} catch (RuntimeException re) {}
				} else if (uds != null) {
					logConfig("Verified user dictionaries for "+from+" to "+to+": "+uds);
				}
			}
		}//for (each start dictionary...
		if (!missing.isEmpty()) {
			StringBuffer sb = new StringBuffer(111);
			sb.append("Invalid dictionary configuration:");
			for (Iterator i = missing.iterator(); i.hasNext(); ) {
				sb.append('\n').append(i.next());
			}
			logError(sb.toString());
			log("Shutting down");
			(new Exception()).printStackTrace();
			// Any missing dictionary ends the whole JVM with exit code 9, after every pair has
			// been checked so all gaps are reported together.
			System.exit(EXIT_INVALID_DICTIONARY);
		}//if...missing.isEmpty()
		// Runs only after dictionary verification passed.
		pairHack(languages);
	}//init()

	/**
	 * Fills in supported pairs as every combination of the configured languages
	 */
	private void pairHack(String[] langs) {
		// n languages give n*n pairs, each language paired with itself too; e.g. 3 languages give
		// 9 pairs, including En -> En.
		supportedPairs = new String[langs.length*langs.length][2];
		int z = 0;
		for (int i = 0; i < langs.length; i++) {
			for (int y = 0; y < langs.length; y++) {
				supportedPairs[z][0] = langs[i];
				supportedPairs[z][1] = langs[y];
				logger.log(Level.INFO, "Added supported pair #"+z+": "+supportedPairs[z][0]+" -> "+supportedPairs[z][1]);
				z++;
			}//for (langs.length)
		}//for (langs.length)
	}//pairHack()

	public String[][] getSupportedLanguagePairs() {
		return supportedPairs;
	}
}//LECTranslator class
