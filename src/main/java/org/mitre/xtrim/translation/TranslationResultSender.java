package org.mitre.xtrim.translation;

import org.jivesoftware.smack.packet.Packet;

/** Callback interface for translation receivers to send their results.
  */
public interface TranslationResultSender {
    /** Sends the result to the intended location.
      * @param packet The resultant packet to send.
      */
    void sendResult(Packet packet);
}
