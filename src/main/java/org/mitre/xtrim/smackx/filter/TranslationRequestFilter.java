package org.mitre.xtrim.smackx.filter;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Filter for Translation information of messages. This filter will watch for normal messages
 * carrying the jabber:x:translation PacketExtension on the given thread.
 */
public final class TranslationRequestFilter extends AndFilter {
	private final String thread;

	public TranslationRequestFilter(String thread) {
		super(new MessageTypeFilter(Message.Type.NORMAL),
				new PacketExtensionFilter("x", "jabber:x:translation"));
		this.thread = thread;
	}

	/**
	 * Passes only normal messages carrying the translation extension whose thread equals this
	 * filter's thread.
	 */
	public boolean accept(Packet packet) {
		if (super.accept(packet)) {
			Message m = (Message) packet;
			String thread = m.getThread();
			// Two null threads count as a match, so a null filter thread never matches a message
			// that has one.
			return this.thread == null ? thread == null : this.thread.equals( thread );
		}
		else {
			return false;
		}
	}

}
