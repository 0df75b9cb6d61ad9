/*
 * Starts the backend through Host, launches whatever activity the package manifest names as its
 * launcher, and waits for that activity's latest dialog to show. It then draws the activity's
 * window and the dialog's window into one ARGB bitmap, writes it out as a PNG and stops Host.
 */
package com.landeren.www

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: `mvn -q test -Dtest=AppStart`. Starts the backend stand-in and the launcher activity under
 * Robolectric, saves the screen as target/screens/launcher.png and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The dialog appears after setup returns, so drawing earlier would capture the screen
        // without it.
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val root = ShadowDialog.getLatestDialog().window!!.decorView.rootView
        val screen = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // Centres the dialog over the screen: with a 1080-pixel-wide screen and a 900-pixel-wide
        // dialog window, the x shift is (1080 - 900) / 2 = 90.
        canvas.translate(((screen.width - root.width) / 2).toFloat(), ((screen.height - root.height) / 2).toFloat())
        root.draw(canvas)
        val file = File("target/screens/launcher.png").absoluteFile
        // Creates target/screens first so that opening the output stream does not fail when the
        // folder is missing.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
        Host.stop()
    }
}
