/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidInput (gdx-backend-android,
 * which cannot start under Robolectric: no EGL). The headless MockInput drops the input
 * processor; this one keeps it, so the stand-in AndroidApplication can hand the view's touches
 * to it.
 */
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;

class AndroidInput extends MockInput {
    private InputProcessor processor = new InputAdapter();

    @Override
    public void setInputProcessor(InputProcessor processor) {
        this.processor = processor == null ? new InputAdapter() : processor;
    }

    @Override
    public InputProcessor getInputProcessor() {
        return processor;
    }
}
