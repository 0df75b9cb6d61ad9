/*
 * Starts a fresh backend, launches the launcher activity and checks that its dialog shows the
 * backend's privacy HTML as text; Host.stop runs after the test.
 */
package com.landeren.www

import android.text.Html
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @After
    fun tearDown() = Host.stop()

    @Test
    fun launcherShowsThePrivacyTextFromTheServer() {
        val server = Host.start()
        Robolectric.buildActivity(LandeRenActivity::class.java).setup()
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // Collapses whitespace runs and trims, so differently placed line breaks in the two
        // renderings do not fail the comparison.
        val plain = { t: CharSequence -> t.toString().replace(Regex("\\s+"), " ").trim() }
        assertEquals(plain(Html.fromHtml(server.store.privacy, 0)), plain(message.text))
    }
}
