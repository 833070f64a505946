/*
 * Single no-argument callback fired when the close button is clicked.
 */
package com.sylanix.apps.ludoorg.event;

public interface IJoinEvent {
    void closeButtonClicked();
}
