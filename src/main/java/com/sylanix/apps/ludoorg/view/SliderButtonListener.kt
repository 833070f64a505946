package com.sylanix.apps.ludoorg.view

import android.view.View

/**
 * Callback that SliderButton raises after its slide animation ends, with the new state and the
 * slider's viewIndex.
 */
interface SliderButtonListener {
    fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int)
}
