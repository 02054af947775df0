/*
 * Event that carries one LNIMessage along with the object that raised it.
 */
package org.mitre.xtrim.translation.lni;

import java.util.EventObject;

public class LNIMessageEvent extends EventObject
{
	private LNIMessage m;
	private Object src;

	public LNIMessageEvent(Object src, LNIMessage message)
	{
		super(src);
		m=message;
	}

	public LNIMessage getMessage()
	{
		return m;
	}

}
