/*
 * Stand-in for libGDX's Android backend class com.badlogic.gdx.backends.android.AndroidApplication
 * (gdx-backend-android). The real one cannot start under Robolectric: it needs EGL and a GL
 * surface, which the host does not have. This one is an Activity that runs the game's
 * ApplicationListener on the served gdx-backend-headless (natives from gdx-platform
 * natives-desktop, x86_64 and arm64): frames are driven on the main looper, so a test advances
 * them with the looper's clock. Only the members the app calls are here.
 */
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

public class AndroidApplication extends Activity {

    /** The handler game code posts to; it runs on the main (UI) thread. */
    public Handler handler = new Handler(Looper.getMainLooper());

    private static final long FRAME_MILLIS = 16;

    private GameLoop app;
    private ApplicationListener listener;
    private View view;
    private boolean created;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            if (!created) {
                created = true;
                app.androidGraphics.frameStarted();
                listener.create();
                listener.resize(app.androidGraphics.getWidth(), app.androidGraphics.getHeight());
            }
            app.androidGraphics.frameStarted();
            app.executeRunnables();
            listener.render();
            app.androidGraphics.incrementFrameId();
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public View initializeForView(ApplicationListener listener) {
        return initializeForView(listener, new AndroidApplicationConfiguration());
    }

    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        view = new View(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (created) app.postRunnable(() -> AndroidApplication.this.listener.resize(w, h));
            }
        };
        view.setOnTouchListener((v, event) -> {
            touched(event);
            return true;
        });
        app = new GameLoop(this, view, listener);
        return view;
    }

    /**
     * Touches reach the input processor at the start of the next frame, as on the GL thread.
     */
    private void touched(MotionEvent event) {
        final int x = (int) event.getX(), y = (int) event.getY(), pointer = event.getPointerId(event.getActionIndex());
        final int action = event.getActionMasked();
        app.postRunnable(() -> {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Gdx.input.getInputProcessor().touchDown(x, y, pointer, 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    Gdx.input.getInputProcessor().touchUp(x, y, pointer, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Gdx.input.getInputProcessor().touchDragged(x, y, pointer);
                    break;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (app == null || running) return;
        app.makeCurrent();
        if (created) listener.resume();
        running = true;
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        if (running) {
            running = false;
            handler.removeCallbacks(frame);
            if (created) listener.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (created) {
            created = false;
            listener.dispose();
        }
        super.onDestroy();
    }

    /**
     * The headless application with the Android parts put in: files from the app's assets and
     * files folder, the view's size, a GL that draws nothing, and input that keeps its processor.
     * Its own loop thread is not used.
     */
    static class GameLoop extends HeadlessApplication {
        final AndroidGraphics androidGraphics;
        final AndroidFiles androidFiles;
        final AndroidInput androidInput;

        GameLoop(Activity activity, View view, ApplicationListener listener) {
            super(listener, new HeadlessApplicationConfiguration());
            androidGraphics = new AndroidGraphics(view);
            androidFiles = new AndroidFiles(activity.getAssets(), activity.getFilesDir().getAbsolutePath(),
                    activity.getExternalFilesDir(null));
            androidInput = new AndroidInput();
            makeCurrent();
        }

        void makeCurrent() {
            Gdx.app = this;
            Gdx.graphics = androidGraphics;
            Gdx.gl = Gdx.gl20 = androidGraphics.getGL20();
            Gdx.gl30 = null;
            Gdx.files = androidFiles;
            Gdx.input = androidInput;
            Gdx.audio = audio;
            Gdx.net = net;
        }

        @Override
        protected void mainLoop() {
            // Frames run on the Android main looper (AndroidApplication.frame).
        }

        @Override
        public com.badlogic.gdx.Graphics getGraphics() {
            return androidGraphics;
        }

        @Override
        public com.badlogic.gdx.Files getFiles() {
            return androidFiles;
        }

        @Override
        public com.badlogic.gdx.Input getInput() {
            return androidInput;
        }
    }
}
