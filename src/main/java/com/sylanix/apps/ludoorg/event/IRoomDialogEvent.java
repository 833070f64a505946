/*
 * Callbacks a room dialog uses to report clicks on its close and share buttons.
 */
package com.sylanix.apps.ludoorg.event;

public interface IRoomDialogEvent {
    void dialogCloseButtonClicked();
    void dialogShareButtonClicked();
}
