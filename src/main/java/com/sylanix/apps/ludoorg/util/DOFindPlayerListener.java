/*
 * Reports a player lookup as found with its DOPlayer, not found, or failed.
 */
package com.sylanix.apps.ludoorg.util;

import com.sylanix.apps.ludoorg.data.DOPlayer;

public interface DOFindPlayerListener {

    void playerFound(DOPlayer playerInformation);
    void playerNotFound();
    void playerFindFailed();

}
