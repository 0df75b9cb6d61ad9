/*
 * Robolectric tests that follow the sign-in flows end to end: the privacy dialog on first start,
 * login, registration, password reset, logout from the drawer, the reaction to an unknown token,
 * the network check and the feedback link. Host starts a StubServer before each test and stops it
 * after, and the tests change its store to set up each case. The activities are driven through
 * their private `binding` field. Each opened screen is taken from the intent the previous one
 * started, and every click drains the main looper before the assertions run. UserSession,
 * PreferencesProvider and AccountCardList are read directly to check what a flow left behind.
 */
package com.landeren.www

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import com.landeren.www.model.AccountCardList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import server.StubServer
import ui.binding.ContactFormBinding
import ui.binding.DrawerMainBinding
import ui.binding.FormBinding
import ui.binding.SettingsFormBinding

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.start()
    }

    @After
    fun tearDown() = Host.stop()

    /**
     * Reads the activity's private `binding` field by reflection. The cast is unchecked, so a
     * wrong T only fails where the result is used, and an activity without that field throws here.
     */
    private fun <T> binding(a: Activity): T = a.javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(a) as T

    /**
     * nextStartedActivity takes the next intent the activity started. Its class is asserted, and
     * the same intent is used to build the new activity, so its extras reach that screen. If
     * nothing was started, the intent is null and the `!!` throws.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /**
     * Idling the main looper runs everything the click posted, so the assertions that follow see
     * its effects.
     */
    private fun click(v: View) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Passing the previously seen dialog makes the wait skip it. Without it, a dialog that is
     * still showing from an earlier step would satisfy the wait at once.
     */
    private fun dialog(old: Any? = null): AlertDialog {
        Host.waitFor { ShadowDialog.getLatestDialog().let { it !== old && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun msg(d: AlertDialog) = shadowOf(d).message.toString()
    private fun main() = Robolectric.buildActivity(LandeRenActivity::class.java).setup().get()
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Skips the privacy dialog and plants token s1 in both the client session and the server's
     * session map, bound to the store's first user, so the main screen starts signed in without a
     * login step.
     */
    private fun loggedInMain(): LandeRenActivity {
        PreferencesProvider.preferences.edit().putBoolean("abon_privacy_accepted", true).commit()
        UserSession.jwt = "s1"
        server.store.sessions["s1"] = server.store.users[0]
        // The store's first user owns two accounts, so two loaded cards mean the card list
        // finished loading.
        return main().also { Host.waitFor { AccountCardList.size == 2 } }
    }

    @Test
    fun firstStartPrivacyAcceptedThenLoginLoadsCards() {
        val main = main()
        val d = dialog()
        val privacy = msg(d)
        assertTrue(privacy.isNotBlank())
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(PreferencesProvider.preferences.getBoolean("abon_privacy_accepted", false))
        val login = next(main, LoginActivity::class.java)
        val b = binding<FormBinding>(login)
        b.editText.setText("olena.test@example.com")
        b.secondEditText.setText("test1234")
        click(b.actionButton)
        Host.waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(listOf("olena.test@example.com", "Олена", "Тестова"), listOf(UserSession.email, UserSession.firstName, UserSession.lastName))
        assertTrue(UserSession.jwt in server.store.sessions)
        // Hands main the login result as onActivityResult would receive it; createIntent supplies
        // the request the result answers.
        shadowOf(main).receiveResult(LoginActivity.createIntent(main), Activity.RESULT_OK, null)
        Host.waitFor { AccountCardList.size == 2 }
        // A second start must open no login screen, and the privacy text must have been shown
        // exactly once across all dialogs so far, which proves the acceptance was kept.
        val again = main()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(1, ShadowDialog.getShownDialogs().count { (it as? AlertDialog)?.let(::msg) == privacy })
    }

    @Test
    fun privacyLoadErrorsAndDeclineCloseTheApp() {
        // With the server stopped, loading the privacy text fails, so the error dialog shows
        // instead of the text.
        Host.stop()
        var main = main()
        var d = dialog()
        assertEquals(main.getString(R.string.privacyLoadError), msg(d))
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(main.isFinishing)

        server = Host.start()
        val text = server.store.privacy
        // An empty privacy text from a running server must be treated like a failed load.
        server.store.privacy = ""
        main = main()
        d = dialog(d)
        assertEquals(main.getString(R.string.privacyLoadError), msg(d))
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))

        server.store.privacy = text
        main = main()
        d = dialog(d)
        assertTrue(msg(d).isNotBlank())
        // Declining opens a confirmation; confirming it closes the app and leaves the acceptance
        // flag false.
        click(d.getButton(DialogInterface.BUTTON_NEGATIVE))
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.privacyDeclineConfirm), msg(confirm))
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(main.isFinishing)
        assertFalse(PreferencesProvider.preferences.getBoolean("abon_privacy_accepted", false))
    }

    @Test
    fun loginFieldRulesAndServerRefusal() {
        val login = login()
        val b = binding<FormBinding>(login)
        // A value without a domain and a three-letter password are both refused on the device.
        // Each field gets its error, and the progress bar stays hidden.
        b.editText.setText("olena.test")
        b.secondEditText.setText("abc")
        click(b.actionButton)
        assertEquals(login.getString(R.string.errorInvalidEmail), b.editText.error)
        assertEquals(login.getString(R.string.errorInvalidPassword), b.secondEditText.error)
        assertEquals(View.GONE, b.progressBar.visibility)
        b.editText.setText("olena.test@example.com")
        b.secondEditText.setText("wrong123")
        click(b.actionButton)
        // The wrong password passes the local checks, so the refusal comes from the server. It is
        // shown on the email field, and no session is stored.
        Host.waitFor { b.editText.error != null }
        assertEquals("Невірна електронна адреса або пароль", b.editText.error.toString())
        assertFalse(login.isFinishing)
        assertTrue(server.store.sessions.isEmpty())
    }

    @Test
    fun registerFillsLoginAndTakenEmailIsRefused() {
        val login = login()
        // The login screen's submit button opens registration.
        click(binding<FormBinding>(login).submitButton)
        var reg = next(login, RegisterActivity::class.java)
        var b = binding<SettingsFormBinding>(reg)
        // Confirm stays disabled until the checkbox is ticked; tapping the text next to it opens a
        // dialog with non-empty text.
        assertFalse(b.confirmButton.isEnabled)
        click(b.checkBox)
        assertTrue(b.confirmButton.isEnabled)
        click(b.textView)
        assertTrue(msg(dialog()).isNotBlank())
        // The local function captures the variable b, not its value, so after b is reassigned
        // below it fills the second registration screen.
        fun fill() {
            b.firstInput.setText("nova@example.com"); b.secondInput.setText("Ніна"); b.thirdInput.setText("Нова")
            b.sixthInput.setText("+380501112233"); b.fourthInput.setText("nova1234"); b.fifthInput.setText("nova1234")
            click(b.confirmButton)
        }
        fill()
        // Success is detected by the dialog title. Its positive button finishes registration, and
        // passing that result to login fills in the new email and password.
        Host.waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title?.toString() == reg.getString(R.string.registrationSuccessTitle) }
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(reg.isFinishing)
        shadowOf(login).receiveResult(RegisterActivity.createIntent(login), shadowOf(reg).resultCode, shadowOf(reg).resultIntent)
        val lb = binding<FormBinding>(login)
        assertEquals("nova@example.com", lb.editText.text.toString())
        assertEquals("nova1234", lb.secondEditText.text.toString())

        // A second registration with the same email must be refused by the server, and the message
        // appears on the email field.
        reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        b = binding(reg)
        click(b.checkBox)
        fill()
        Host.waitFor { b.firstInput.error != null }
        assertEquals("Адресу nova@example.com уже зареєстровано", b.firstInput.error.toString())
    }

    @Test
    fun passwordResetEmailThenCode() {
        val login = login()
        // The subtitle link on the login screen opens password reset.
        click(binding<FormBinding>(login).subtitleView)
        val reset = next(login, ResetPasswordActivity::class.java)
        val b = binding<ContactFormBinding>(reset)
        b.phoneInput.setText("olena.test@example.com")
        // On this screen the email goes into phoneInput and cancelButton sends it; the code
        // section then replaces the email section.
        click(b.cancelButton)
        Host.waitFor { b.secondSection.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.firstSection.visibility)
        b.nameInput.setText("000000")
        click(b.sendButton)
        Host.waitFor { b.nameInput.error != null }
        assertEquals("Невірний код підтвердження", b.nameInput.error.toString())
        // single() also checks that the server issued exactly one code for this request.
        b.nameInput.setText(server.store.codes.keys.single())
        click(b.sendButton)
        Host.waitFor { b.thirdSection.visibility == View.VISIBLE }
        assertEquals("Новий пароль надіслано на olena.test@example.com", b.statusText.text.toString())
    }

    @Test
    fun logoutFromDrawer() {
        val main = loggedInMain()
        // Triggers the logout menu item as if it were tapped in the drawer.
        binding<DrawerMainBinding>(main).navigationView.menu.performIdentifierAction(R.id.menuLogout, 0)
        Host.waitFor { !UserSession.isLoggedIn }
        assertEquals(0, AccountCardList.size)
        // Logout must empty the card list, end the server session and store a blank token.
        assertFalse("s1" in server.store.sessions)
        assertEquals("", PreferencesProvider.preferences.getString("JWT", null))
        next(main, LoginActivity::class.java)
    }

    @Test
    fun answer401OpensLoginAndCancelledLoginClosesApp() {
        PreferencesProvider.preferences.edit().putBoolean("abon_privacy_accepted", true).commit()
        // This token has no session on the server, so the first authorised request is refused.
        // That signs the user out, clears the email and opens login.
        UserSession.jwt = "expired"
        UserSession.email = "olena.test@example.com"
        val main = main()
        Host.waitFor { !UserSession.isLoggedIn }
        assertEquals("", UserSession.email)
        next(main, LoginActivity::class.java)
        // Cancelling that login closes the main screen instead of leaving it signed out.
        shadowOf(main).receiveResult(LoginActivity.createIntent(main), Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun noValidatedNetworkShowsServicesUnavailable() {
        // The active network reports INTERNET without VALIDATED. The app must treat that as
        // offline, show the services-unavailable message, and close without opening login.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val main = main()
        val d = dialog()
        assertEquals(main.getString(R.string.servicesUnavailable), msg(d))
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun feedbackFromLoginAndDrawer() {
        val login = login()
        // With no app able to open a web link, the feedback link only shows a toast.
        click(binding<FormBinding>(login).titleView)
        assertEquals(login.getString(R.string.noAppFound), ShadowToast.getTextOfLatestToast())
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Registers a browser activity that handles http VIEW intents, so the next tap starts a
        // chooser.
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        val url = login.getString(R.string.siteUrl) + "feedback"
        click(binding<FormBinding>(login).titleView)
        var chooser = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a VIEW intent for the site URL plus "feedback"; the drawer item must
        // build the same URL.
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
        val main = loggedInMain()
        binding<DrawerMainBinding>(main).navigationView.menu.performIdentifierAction(R.id.menuFeedback, 0)
        chooser = shadowOf(main).nextStartedActivity
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
    }

    @Test
    fun privacyLoadErrorStaysUpOnBack() {
        Host.stop()
        val main = main()
        val d = dialog()
        // Back must not dismiss the load-error dialog, so the only way out is its button, which
        // closes the app.
        d.onBackPressed()
        assertTrue(d.isShowing)
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(main.isFinishing)
    }

    @Test
    fun storeOpensFromTheAppContext() {
        val app = RuntimeEnvironment.getApplication()
        // openStore is given the application context rather than an activity and must still start
        // a VIEW intent.
        AbonApplication.openStore(app)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
