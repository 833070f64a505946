/*
 * Click callback giving the view, its on/off state and its index.
 */
package com.sylanix.apps.ludoorg.util;

import android.view.View;

public interface ISliderButtonEvent {
    void buttonClicked(View view, boolean onOff, int index);
}
