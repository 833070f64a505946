/*
 * Two argument-less callbacks reporting whether a player edit succeeded or failed.
 */
package com.sylanix.apps.ludoorg.util;

public interface DOEditPlayerListener {

    void playerEdited();
    void playerEditFailed();

}
