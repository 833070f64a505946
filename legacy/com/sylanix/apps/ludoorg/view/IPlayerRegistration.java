/*
 * Callbacks from a registration popup: finished registration with name, coin and avatar, back,
 * close, and custom avatar choice.
 */
package com.sylanix.apps.ludoorg.view;

public interface IPlayerRegistration {
    void onRegistered(String playerName, int coinType, int avatarType);

    void onBackButtonPressed(PlayerRegistrationPopup registrationPopup);
    void onCloseButtonClicked(PlayerRegistrationPopup registrationPopup);

    void customAvatarSelected();
}
