package com.sylanix.apps.ludoorg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.StandInServer
import java.io.File
import java.time.Duration

/**
 * Starts the program as its launcher does, on Robolectric (its host) with the stand-in server up:
 * SplashActivity, then LaunchActivity, whose texts it prints and whose screen it draws to
 * target/launch-screen.png. Not a test: the build leaves it out; README: ./build.sh test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStart {

    @Test
    fun start() {
        val server = StandInServer.start()
        // Registered before SplashActivity is built, as in RegistrationDialogTest, so the SDK has
        // started before any screen of the app is created.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.sylanix.apps.ludoorg.FacebookInitProvider")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling the main looper advances the simulated clock five seconds. This runs the splash's
        // delayed work, so nextStartedActivity below holds the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // visible() attaches the window, so the decor view gets measured and laid out; without it
        // the root width and height read below would stay 0.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(splash).nextStartedActivity).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val root = launch.window.decorView
        println("${launch.javaClass.simpleName} shows: " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
        // createBitmap throws for a width or height of 0. coerceAtLeast(1) turns an unlaid-out
        // view into a 1x1 image instead of a crash.
        val screen = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // PNG is lossless, so the quality value 100 is ignored. The target directory must already
        // exist or outputStream() throws.
        File("target/launch-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn to target/launch-screen.png")
        server.stop()
    }

    /**
     * Depth-first walk that returns texts in child order. The visibility check comes first, so a
     * hidden ViewGroup drops its whole subtree. Buttons are TextViews and are included. Example: a
     * visible layout holding TextView "Play" and a GONE TextView "Quit" gives ["Play"].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
