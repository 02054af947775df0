package org.mitre.xtrim.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The jabber:x:translation extension, <code>&lt;x xmlns="jabber:x:translation" xml:lang="de"/&gt;</code>.
 * In a request its language is the target language; in a reply it is the source language. A
 * request without a language asks for the supported language pairs.
 */
public class TranslationRequestInfo implements PacketExtension {
	private String language = null;

	public TranslationRequestInfo() {
		super();
	}

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "jabber:x:translation";
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String toXML() {
		StringBuffer buf = new StringBuffer("<").append(getElementName())
				.append(" xmlns=\"").append(getNamespace()).append('"');
		// xml:lang is written only when a language is set
		if (language != null) {
			buf.append(" xml:lang=\"").append(StringUtils.escapeForXML(language)).append('"');
		}
		return buf.append("/>").toString();
	}
}
