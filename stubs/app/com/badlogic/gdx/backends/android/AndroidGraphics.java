/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidGraphics (gdx-backend-android,
 * which cannot start under Robolectric: no EGL). It reports the game view's size (the display's
 * until the view is laid out), times frames with the Android uptime clock, so that tests which
 * advance the looper clock get matching deltas, and hands out AndroidGL20, a GL that draws
 * nothing.
 */
package com.badlogic.gdx.backends.android;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;

class AndroidGraphics extends MockGraphics {
    private final View view;
    private final GL20 gl = AndroidGL20.create();
    private long lastFrameMillis = -1;
    private float delta;

    AndroidGraphics(View view) {
        this.view = view;
    }

    /** Called at the start of each frame; the first frame has a delta of 0. */
    void frameStarted() {
        long now = SystemClock.uptimeMillis();
        delta = lastFrameMillis < 0 ? 0f : (now - lastFrameMillis) / 1000f;
        lastFrameMillis = now;
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    @Override
    public int getWidth() {
        return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    @Override
    public int getHeight() {
        return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    @Override
    public int getBackBufferWidth() {
        return getWidth();
    }

    @Override
    public int getBackBufferHeight() {
        return getHeight();
    }

    @Override
    public float getDeltaTime() {
        return delta;
    }

    @Override
    public float getRawDeltaTime() {
        return delta;
    }

    @Override
    public float getDensity() {
        return metrics().density;
    }

    @Override
    public GL20 getGL20() {
        return gl;
    }
}
