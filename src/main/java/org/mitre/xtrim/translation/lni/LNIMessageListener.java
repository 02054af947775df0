/*
 * Callback that is handed an event wrapping a received LNIMessage.
 */
package org.mitre.xtrim.translation.lni;

public interface LNIMessageListener
{
	void messageReceived(LNIMessageEvent e);
}
