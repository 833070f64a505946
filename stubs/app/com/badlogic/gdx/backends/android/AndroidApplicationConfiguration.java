/*
 * Stand-in for libGDX's com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
 * (gdx-backend-android, which cannot start under Robolectric: no EGL). The stand-in
 * AndroidApplication draws into no GL surface, so it reads none of the surface settings; the
 * class is here for the initializeForView(listener, config) form.
 */
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
}
