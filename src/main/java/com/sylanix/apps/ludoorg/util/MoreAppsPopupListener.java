/*
 * Single callback passing the index of the pressed app icon.
 */
package com.sylanix.apps.ludoorg.util;

public interface MoreAppsPopupListener {

    void appIconPressed(int index);

}
