/*
 * Reports a check-in result with seat and counts, or that it failed.
 */
package com.sylanix.apps.ludoorg.util;

public interface DOCheckinListener {

    void checkedIn(boolean isAvailable, int seatNo, int playerCount, int checkInCount);
    void checkInFailed();

}
