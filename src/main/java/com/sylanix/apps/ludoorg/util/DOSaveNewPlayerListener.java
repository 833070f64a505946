/*
 * Reports a created player as a DOPlayer, or that the creation failed.
 */
package com.sylanix.apps.ludoorg.util;

import com.sylanix.apps.ludoorg.data.DOPlayer;

public interface DOSaveNewPlayerListener {

    void playerCreated(DOPlayer playerInformation);
    void playerCreateFailed();

}
