/*
 * Callbacks from a lounge popup: start match, close, share room number.
 */
package com.sylanix.apps.ludoorg.view;

public interface ILoungePopup {
    void loungeStartMatchPressed(LoungePopup popup);
    void loungeCloseButtonPressed(LoungePopup popup);
    void loungeShareRoomNo();
}
