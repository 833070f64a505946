/*
 * Single callback taking a receiver position, an id and four chat flags.
 */
package com.sylanix.apps.ludoorg.event;

public interface IChatEvent {
    void sendChatTextsToOpponents(int receiverPosition, String id, boolean isMsgGood, boolean isWhisper, boolean isMasked, boolean isChatHead);
}
