/*
 * Collects the values reported during a translate-response parse: the last return text becomes the
 * translation, and feature, user dictionary, technical dictionary and language pair values build
 * up in lists created lazily on first use. Feature text is fed back to LECSuccessParser with this
 * object as handler, so callbacks from that second parse update these same fields. Results persist
 * across parses until the matching clear method is called, and the envelope, body and response
 * callbacks do nothing.
 */
package org.mitre.xtrim.translation.lec;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LECSuccessHandlerImpl implements LECSuccessHandler
{
	public static final boolean DEBUG=false;



	private String lastReturn=null;
	private String lastFeatures=null;

	private LinkedList languagePairs=null;
	private LinkedList features=null;
	private LinkedList userDictionaries=null;
		/**
		 * Returns the live list, or null before any user dictionary was seen; unlike
		 * getLanguagePairs and getFeatureList there is no copy and no empty default.
		 */
		public LinkedList getUserDictionaries(){ return userDictionaries; }
		public void clearUserDictionaries(){ if(userDictionaries!=null) userDictionaries.clear(); }
	private LinkedList technicalDictionaries=null;
		public LinkedList getTechnicalDictionaries(){ return technicalDictionaries; }
		public void clearTechnicalDictionaries(){ if(technicalDictionaries!=null) technicalDictionaries.clear(); }


	/**
	 * Returns a shallow copy, so callers can't change the collected pairs, or a new empty list
	 * when none have been collected.
	 */
	public List getLanguagePairs(){ return languagePairs==null ? new LinkedList() : (List) languagePairs.clone(); }
	public void clearLanguagePairs(){ if(languagePairs!=null) languagePairs.clear(); }

	public String getTranslation(){ return lastReturn; }
	public void clearTranslation(){ lastReturn=null; }

	public String getFeatures(){ return lastFeatures; }
	public void clearFeatures(){ lastFeatures=null; }

	public List getFeatureList(){ return features==null ? new LinkedList() : (List) features.clone(); }
	public void clearFeatureList(){ if(features!=null) features.clear(); }




	public void start_SOAP_Envelope(Attributes meta) throws SAXException {}
	public void end_SOAP_Envelope() throws SAXException {}
	public void start_SOAP_Body(Attributes meta) throws SAXException {}
	public void end_SOAP_Body() throws SAXException {}
		/**
		 * Each call overwrites the previous value, so only the last return element of a parse is
		 * kept.
		 */
		public void handle_return(String data, Attributes meta) throws SAXException
		{
			lastReturn=data;
		}
			public void handle_Features(String data, Attributes meta) throws SAXException
			{
				lastFeatures=data;
				if(features==null)
				{
					features=new LinkedList();
				}
				features.addLast(data);

				// Wrapping the text in a single <ignore> root lets a fragment holding several
				// sibling elements parse as one document; IO and parser-configuration errors are
				// rethrown as SAXException to fit the interface.
				try
				{
					LECSuccessParser.parse
					(
						new InputSource(new StringReader(new StringBuffer("<ignore>").append(data).append("</ignore>").toString())),
						this
					);
				}
				catch(IOException ex)
				{
					throw new SAXException(ex);
				}
				catch(ParserConfigurationException ex)
				{
					throw new SAXException(ex);
				}
			}
			public void handle_UserDictionary(String data, Attributes meta) throws SAXException
			{
				if(userDictionaries==null)
				{
					userDictionaries=new LinkedList();
				}
				userDictionaries.addLast(data);
			}
			public void handle_TechnicalDictionaryName(String data, Attributes meta) throws SAXException
			{
				if(technicalDictionaries==null)
				{
					technicalDictionaries=new LinkedList();
				}
				technicalDictionaries.addLast(data);
			}
			public void handle_LanguagePair(String data, Attributes meta) throws SAXException
			{
				if(languagePairs==null)
				{
					languagePairs=new LinkedList();
				}
				// Pairs keep arrival order and duplicates are not removed; the from attribute
				// becomes the Entry key.
				String from=meta.getValue("from");
				String to=meta.getValue("");
				languagePairs.addLast(new Entry(from,to));
			}
		static class Entry implements Map.Entry
		{
			private Object key;
			private Object value;

			Entry(Object key, Object value)
			{
				this.key=key;
				this.value=value;
			}

			public boolean equals(Object o)
			{
				if(o!=null && o instanceof Map.Entry&& ((Map.Entry) o).getKey().equals(key)&& ((Map.Entry) o).getValue().equals(value))
					return true;
				return false;
			}

			public int hashCode()
			{
				// Shifts the key hash up 16 bits and adds the value hash, e.g. hashes 1 and 2 give
				// 65538.
				return (key.hashCode()<<16)+value.hashCode();
			}

			public Object getKey(){ return key; }
			public Object getValue(){ return value; }
			public Object setValue(Object v)
			{
				Object save=value;
				value=v;
				return save;
			}
		}
	public void start_TranslateResponse(Attributes meta) throws SAXException {}
	public void end_TranslateResponse() throws SAXException {}
}
