/*
 * Robolectric tests that walk the app's drawer screens (news, help, the settings panes and the
 * theme box) and its push message service against a StubServer, checking what each screen shows
 * and saves against the server's store. Before each test, setUp starts the server, stores the
 * privacy-accepted flag and signs in, and tearDown stops the server after it. Screens are reached
 * as a user would reach them: fromDrawer builds the main activity, fires a drawer menu item and
 * returns the intent that this started, and start then launches that intent. In settings, open
 * clicks a header row and returns the fragment that ends up in the first pane; click maps a
 * preference to its adapter row, waits for that row to be bound and clicks it. toast runs an
 * action and returns the text of the toast it raised.
 */
package com.landeren.www

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.media.RingtoneManager
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup.PreferencePositionCallback
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.landeren.www.card.DeviceActivity
import com.landeren.www.card.LetterActivity
import com.landeren.www.preferences.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()!!
    private lateinit var server: StubServer
    private val prefs get() = PreferencesProvider.preferences
    /**
     * The first user in the server's store; the tests compare its fields with what the settings
     * screens show and save, so they take it to be the user that setUp signs in.
     */
    private val olena get() = server.store.users[0]

    @Before
    fun setUp() {
        server = Host.start()
        // commit writes synchronously, so the flag is stored before sign-in and before any
        // activity reads it.
        prefs.edit().putBoolean("abon_privacy_accepted", true).commit()
        Host.signIn()
    }

    @After
    fun tearDown() = Host.stop()

    private fun fromDrawer(item: Int): Intent {
        // setup() drives the activity through create, start and resume, so the drawer's menu
        // exists before an item is fired.
        val main = Robolectric.buildActivity(LandeRenActivity::class.java).setup().get()
        // Runs the item's handler as a tap would; nextStartedActivity then returns, and consumes,
        // the intent that the handler started.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        return shadowOf(main).nextStartedActivity
    }

    private fun <T : Activity> start(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).setup().get()

    private fun settings() = start(SettingsActivity::class.java, fromDrawer(R.id.menuSettings))

    /**
     * The header list lives in pane1; on a two-pane (xlarge) layout an opened screen goes to pane2
     * instead, as the extra-large test checks.
     */
    private fun SettingsActivity.pane(id: Int = R.id.pane1) = supportFragmentManager.findFragmentById(id)

    private fun row(list: RecyclerView, pos: Int): View {
        // A RecyclerView has a holder only for a row it has bound in layout, so this waits until
        // the row at pos exists before handing back its view.
        Host.waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun click(f: PreferenceFragmentCompat, p: Preference) {
        // The preference adapter implements PreferencePositionCallback, which maps a Preference to
        // its row index in the list.
        row(f.listView, (f.listView.adapter as PreferencePositionCallback).getPreferenceAdapterPosition(p)).performClick()
        Host.waitFor { true }
    }

    /**
     * i indexes the header screen's preferences: in these tests 0 opens user settings, 1
     * notifications, 2 the password form and 3 about.
     */
    private fun open(s: SettingsActivity, i: Int): PreferenceFragmentCompat {
        val h = s.pane() as PreferenceFragmentCompat
        click(h, h.preferenceScreen.getPreference(i))
        // Read again after the click, because on a one-pane screen the clicked header replaces the
        // fragment in pane1; on xlarge pane1 keeps the headers, so that fragment is what comes
        // back.
        return s.pane() as PreferenceFragmentCompat
    }

    private fun toast(action: () -> Unit): String {
        // Clears earlier toasts so that the wait below can only end on one raised by this action.
        ShadowToast.reset()
        action()
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun PreferenceFragmentCompat.pref(k: String) = findPreference<Preference>(k)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun newsPagesUntilAnEmptyPageAndOpensTheArticle() {
        val news = start(NewsActivity::class.java, fromDrawer(R.id.menuNews))
        val list = news.findViewById<RecyclerView>(R.id.newsRecycler)
        val progress = news.findViewById<View>(R.id.newsProgressBar)
        // Starting at -1 makes the loop run at least once, even when the list begins empty.
        var count = -1
        // Each pass scrolls to the last row and waits for the progress bar to hide. The loop ends
        // when a pass leaves the count unchanged: for example, counts of 0, 10, 20 and then 20
        // again mean the last page came back empty.
        while (count != list.adapter!!.itemCount) {
            count = list.adapter!!.itemCount
            // maxOf keeps the position at 0 rather than -1 while the list has no rows.
            list.scrollToPosition(maxOf(count - 1, 0))
            Host.waitFor { progress.visibility == View.GONE }
        }
        assertEquals(server.store.news.size(), count)
        val last = server.store.news.last().asJsonObject
        val item = row(list, count - 1)
        // Tags are stripped from the server's fields before comparing, so "<b>Hi</b>" is expected
        // on screen as "Hi".
        assertEquals(listOf("title", "date", "org", "introtext").map { last[it].asString.replace(Regex("<[^>]+>"), "") },
            listOf(R.id.newsTitle, R.id.newsDate, R.id.newsOrg, R.id.newsIntro).map { text(item, it) })
        item.findViewById<View>(R.id.newsLink).performClick()
        val id = last["id"].asInt
        // The article link points at the local stub server, with the article id both in the path
        // and as the id query parameter.
        assertEquals("http://127.0.0.1:${Host.PORT}/news/$id?id=$id", shadowOf(news).nextStartedActivity.dataString)
    }

    @Test
    fun helpListsEachQuestionWithItsAnswer() {
        val help = start(HelpActivity::class.java, fromDrawer(R.id.menuHelp))
        val list = help.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter holds one item per FAQ entry in the store.
        Host.waitFor { list.adapter!!.itemCount == server.store.faq.size() }
        val first = server.store.faq[0].asJsonObject
        val card = row(list, 0)
        // The question is read from pairEntryTwo and the answer from pairEntryOne.
        assertEquals(first["question"].asString, card.findViewById<CardEntry>(R.id.pairEntryTwo).value)
        assertEquals(first["answer"].asString, card.findViewById<CardEntry>(R.id.pairEntryOne).value)
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun extraLargeScreenShowsTheScreenBesideTheHeaders() {
        val s = settings()
        open(s, 3)
        assertTrue(s.pane() is SettingsActivity.HeaderFragment)
        assertTrue(s.pane(R.id.pane2) is AboutAppPreferenceFragment)
    }

    @Test
    fun userSettingsLoadAndSaveEachChange() {
        val f = open(settings(), 0)
        // The screen holds a preference keyed progress while it loads; its removal means the
        // user's values are in place for the checks below.
        Host.waitFor { f.pref("progress") == null }
        assertEquals("Олена", f.pref("first_name")!!.summary)
        val email = f.findPreference<SwitchPreferenceCompat>("send_email")!!
        assertTrue(email.isChecked)
        // Returns the toast raised by opening the EditTextPreference, typing the value into the
        // dialog's edit field and pressing OK.
        fun edit(key: String, value: String) = toast {
            click(f, f.findPreference(key)!!)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.findViewById<EditText>(android.R.id.edit)!!.setText(value)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val saved = app.getString(R.string.user_settings_saved)
        assertEquals(saved, edit("first_name", "Ольга"))
        // The new name must reach both the server's user and UserSession.
        assertEquals(listOf("Ольга", "Ольга"), listOf(olena.first_name, UserSession.firstName))
        assertEquals("Ольга", f.pref("first_name")!!.summary)
        assertEquals(saved, toast { click(f, email) })
        // Turning the switch off is saved on the server as send_email 0.
        assertEquals(0, olena.send_email)
        // An empty last name raises the error toast with the message shown, and the stored last
        // name stays as it was.
        assertEquals(app.getString(R.string.user_settings_error, "Вкажіть ім'я та прізвище"), edit("last_name", ""))
        assertEquals("Тестова", olena.last_name)
    }

    @Test
    fun passwordRulesAreCheckedBeforeTheServerAnswers() {
        val v = open(settings(), 2).requireView()
        val (old, new, confirm) = listOf(R.id.pass_old, R.id.pass_new, R.id.pass_confirm).map { v.findViewById<EditText>(it) }
        fun submit(o: String, n: String, c: String) {
            old.setText(o); new.setText(n); confirm.setText(c)
            v.findViewById<View>(R.id.btn_save).performClick()
        }
        val short = app.getString(R.string.error_invalid_password)
        // Each case leaves exactly one field too short while the fields before it are valid. Three
        // characters ("abc") are rejected and four ("abcd") pass, so the error must land on that
        // field.
        for ((field, input) in listOf(old to listOf("abc", "abcd", "abcd"), new to listOf("test1234", "abc", "abc"),
            confirm to listOf("test1234", "abcd", "abc"))) {
            submit(input[0], input[1], input[2])
            assertEquals(short, field.error)
        }
        // A confirmation that differs ("abcd" against "abce") is flagged on the confirm field.
        submit("test1234", "abcd", "abce")
        assertEquals(app.getString(R.string.error_incorrect_password_confirm), confirm.error)
        // A wrong current password passes the local checks, so its error arrives only with the
        // server's reply; hence the wait, and the password on the server stays unchanged.
        submit("wrong123", "abcd", "abcd")
        Host.waitFor { old.error != null }
        assertEquals("Невірний поточний пароль", old.error.toString())
        assertEquals("test1234", olena.password)
        // A valid change updates the server's password to "abcd" and empties the old-password
        // field.
        assertEquals(app.getString(R.string.notify_password_changed), toast { submit("test1234", "abcd", "abcd") })
        assertEquals("abcd", olena.password)
        assertEquals("", old.text.toString())
    }

    @Test
    fun notificationSwitchFollowsTheServerAndRingtoneIsKept() {
        val f = open(settings(), 1)
        val push = f.findPreference<SwitchPreferenceCompat>("push_notifications")!!
        Host.waitFor { f.pref("progress") == null }
        assertTrue(push.isChecked)
        assertEquals(app.getString(R.string.push_enabled), toast { click(f, push) })
        // After the click, the server's send_push and the switch are both false.
        assertEquals(listOf(false, false), listOf(olena.send_push, push.isChecked))

        click(f, f.findPreference("push_notifications_ringtone")!!)
        // The ringtone preference starts the system ringtone picker for a result.
        val picker = shadowOf(f.requireActivity()).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        // RESULT_OK with an empty Intent carries no picked URI; the app stores this as an empty
        // string and shows the silent summary.
        shadowOf(f.requireActivity()).receiveResult(picker, Activity.RESULT_OK, Intent())
        Host.waitFor { true }
        assertEquals("", prefs.getString("push_notifications_ringtone", null))
        assertEquals(app.getString(R.string.push_ringtone_silent), f.pref("push_notifications_ringtone")!!.summary)
        Robolectric.setupService(AbonMessagingService::class.java)
        // With the silent choice stored, the notification channel that the service sets up has no
        // sound.
        assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("AbonMessagingServiceChannel").sound)
    }

    @Test
    fun aboutShowsVersionLicenceAndPrivacyAndBackReturnsToHeaders() {
        val s = settings()
        val v = open(s, 3).requireView()
        assertEquals(s.getString(R.string.pref_about), s.title)
        assertEquals("1.4.7", v.findViewById<CardEntry>(R.id.cardItemCard).value)
        // Collapses each run of whitespace to one space and trims, so line breaks that differ
        // between Html.fromHtml and the dialog's text do not matter.
        val plain = { t: CharSequence -> t.toString().replace(Regex("\\s+"), " ").trim() }
        // The title row opens the licence and the subtitle row the privacy text, each shown in a
        // dialog.
        for ((id, doc) in listOf(R.id.cardItemTitle to server.store.license, R.id.cardItemSubtitle to server.store.privacy)) {
            // Cleared so that the wait only ends on the dialog opened by this click.
            ShadowDialog.reset()
            v.findViewById<View>(id).performClick()
            Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(plain(Html.fromHtml(doc, 0)), plain(text(ShadowDialog.getLatestDialog().window!!.decorView, android.R.id.message)))
        }
        // Back from the about screen returns pane1 to the headers and restores the settings title.
        s.onBackPressedDispatcher.onBackPressed()
        Host.waitFor { s.pane() is SettingsActivity.HeaderFragment }
        assertEquals(s.getString(R.string.settings_title), s.title)
    }

    @Test
    fun themeBoxCyclesStoresAndAppliesTheNightMode() {
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        val main = Robolectric.buildActivity(LandeRenActivity::class.java).setup()
        fun box() = (main.get().findViewById<NavigationView>(R.id.navigationView).getHeaderView(0) as ViewGroup).getChildAt(0) as ThemeCheckBox
        // Clicks cycle the stored and default mode 1 (MODE_NIGHT_NO), then 2 (MODE_NIGHT_YES),
        // then -1 (follow system). The night bits of uiMode are expected as 16 (UI_MODE_NIGHT_NO),
        // 32 (UI_MODE_NIGHT_YES) and, when following the system, 16 again.
        for ((mode, night) in listOf(1 to 16, 2 to 32, -1 to 16)) {
            box().performClick()
            Host.waitFor { true }
            assertEquals(listOf(mode, mode), listOf(prefs.getInt("abont_theme", 0), AppCompatDelegate.getDefaultNightMode()))
            assertEquals(night, main.get().resources.configuration.uiMode and UI_MODE_NIGHT_MASK)
            assertFalse(box().isChecked)
        }
    }

    @Test
    fun pushMessagesBecomeNotificationsOpeningTheirScreen() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val service = Robolectric.setupService(AbonMessagingService::class.java)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Clears earlier notifications first, so that getNotification(0) reads the one raised by
        // this message.
        fun receive(m: RemoteMessage) = manager.cancelAll().also { service.onMessageReceived(m); Host.waitFor { true } }
        fun data(vararg d: Pair<String, String>) = receive(RemoteMessage.Builder("to").setData(mapOf(*d)).build())
        // Each message type should open its own screen and use its own small icon.
        for ((type, screen, icon) in listOf(Triple("NEW_LETTER", LetterActivity::class, R.drawable.ic_notification_letter),
            Triple("SEND_COUNTER", DeviceActivity::class, R.drawable.ic_notification_counter),
            Triple("NEWS", LandeRenActivity::class, R.drawable.ic_notification))) {
            data("type" to type, "accId" to "101", "title" to "T $type", "body" to "B $type")
            val n = shadowOf(manager).getNotification(0)
            assertEquals(listOf("T $type", "B $type"), listOf(n.extras.getString("android.title"), n.extras.getString("android.text")))
            assertEquals(icon, n.smallIcon.resId)
            val opens = shadowOf(n.contentIntent).savedIntents.last()
            assertEquals(screen.java.name, opens.component!!.className)
            // A NEWS notification's intent is expected to carry acc_id 0 (the default), while the
            // other types carry the 101 sent as accId.
            assertEquals(if (type == "NEWS") 0 else 101, opens.getIntExtra("acc_id", 0))
        }
        // A bundle with gcm.n.e set to "1" is a notification message in Firebase's format, so its
        // title comes from gcm.n.title rather than from data fields.
        receive(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "NT") }))
        assertEquals("NT", shadowOf(manager).getNotification(0).extras.getString("android.title"))
        // Once the session is cleared, a NEW_LETTER message raises no notification.
        UserSession.clear()
        data("type" to "NEW_LETTER", "accId" to "101")
        assertEquals(0, manager.activeNotifications.size)
        // With POST_NOTIFICATIONS denied, a NEWS message raises no notification either.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        data("type" to "NEWS", "title" to "T")
        assertEquals(0, manager.activeNotifications.size)
        // A new token is kept in UserSession.fcmToken.
        service.onNewToken("token-2")
        assertEquals("token-2", UserSession.fcmToken)
    }
}
