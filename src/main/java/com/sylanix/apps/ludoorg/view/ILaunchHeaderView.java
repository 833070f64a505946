/*
 * Callbacks for taps on the launch header's avatar and coin.
 */
package com.sylanix.apps.ludoorg.view;

public interface ILaunchHeaderView {

    void avatarPressed();

    void coinPressed();

}
