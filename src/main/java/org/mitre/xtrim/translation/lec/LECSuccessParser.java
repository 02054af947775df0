package org.mitre.xtrim.translation.lec;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a LEC server response and calls the LECSuccessHandler method named after each element's
 * qualified name, with ':' made '_': start_X(attributes) and end_X() for container elements such
 * as SOAP:Envelope, handle_X(text, attributes) for leaf elements such as return. Elements the
 * handler has no method for are passed over.
 */
public class LECSuccessParser extends DefaultHandler
{
	private final LECSuccessHandler handler;
	private final StringBuffer text=new StringBuffer();
	private Attributes leafMeta=null;

	private LECSuccessParser(LECSuccessHandler handler)
	{
		this.handler=handler;
	}

	public static void parse(InputSource input, LECSuccessHandler handler) throws IOException, SAXException, ParserConfigurationException
	{
		SAXParserFactory.newInstance().newSAXParser().parse(input, new LECSuccessParser(handler));
	}

	private static Method find(String name, Class[] types)
	{
		try
		{
			return LECSuccessHandler.class.getMethod(name, types);
		}
		catch(NoSuchMethodException ex)
		{
			return null;
		}
	}

	private void call(Method m, Object[] args) throws SAXException
	{
		try
		{
			m.invoke(handler, args);
		}
		catch(InvocationTargetException ex)
		{
			if(ex.getCause() instanceof SAXException)
				throw (SAXException) ex.getCause();
			throw new SAXException((Exception) ex.getCause());
		}
		catch(IllegalAccessException ex)
		{
			throw new SAXException(ex);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes meta) throws SAXException
	{
		String name=qName.replace(':','_');
		Method start=find("start_"+name, new Class[] { Attributes.class });
		if(start!=null)
		{
			call(start, new Object[] { meta });
		}
		else if(find("handle_"+name, new Class[] { String.class, Attributes.class })!=null)
		{
			// a leaf: its text is collected up to its end tag
			text.setLength(0);
			leafMeta=new AttributesImpl(meta);
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		String name=qName.replace(':','_');
		Method end=find("end_"+name, new Class[0]);
		Method leaf=find("handle_"+name, new Class[] { String.class, Attributes.class });
		if(end!=null)
		{
			call(end, new Object[0]);
		}
		else if(leaf!=null && leafMeta!=null)
		{
			call(leaf, new Object[] { text.toString(), leafMeta });
			leafMeta=null;
		}
	}
}
