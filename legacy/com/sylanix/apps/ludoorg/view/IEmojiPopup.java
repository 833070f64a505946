/*
 * Callbacks EmojiPopup makes when its send or close button is used.
 */
package com.sylanix.apps.ludoorg.view;

import java.util.List;

public interface IEmojiPopup {
    void emojiMessageSent(List<String> emojiPlayers);
    void emojiCloseButtonPressed(EmojiPopup popup);
}
