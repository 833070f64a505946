/*
 * Callbacks from a chat popup for sending a message, closing and picking a message.
 */
package com.sylanix.apps.ludoorg.view;

import java.util.ArrayList;

public interface IChatPopup {
	 void chatMessageSent(ArrayList<Boolean> playerSelection, String message);
	 void chatCloseButtonPressed(ChatPopup popup);
	 void chatMessagePicked();
}
