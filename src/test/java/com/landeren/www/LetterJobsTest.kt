/*
 * Drives one account's letters screen against a freshly started backend: reading, paging, sending,
 * deleting, refusals, hiding and push refresh. Each test signs in through open, which builds the
 * screen for an account id and uses idle to wait until the progress view is gone. It then reads
 * the laid-out RecyclerView rows. Between steps, tests edit server.store directly to steer what
 * the app's next request sees. setUp starts the backend and grants the notification permission,
 * and tearDown lets queued requests finish before stopping it.
 */
package com.landeren.www

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.chart.LetterFragment
import app.ui.AccountFragmentActivity
import com.google.firebase.messaging.RemoteMessage
import com.landeren.www.card.LetterActivity
import com.landeren.www.model.AccountCardList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Letter
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class LetterJobsTest {
    private lateinit var server: StubServer
    /**
     * A getter, so each use reads the application Robolectric holds for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = Host.start()
        // Granted before every test; the rebuilt-view test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = Host.stop()

    /**
     * The defaults match Host.signIn's own; the sending test passes account 103 with the second
     * user's credentials.
     */
    private fun open(accId: Int = 101, email: String = "olena.test@example.com", password: String = "test1234"): LetterActivity {
        Host.signIn(email, password)
        val intent = AccountFragmentActivity.accountFragmentIntent(accId, LetterActivity::class.java, app)
        return Robolectric.buildActivity(LetterActivity::class.java, intent).setup().get().also { idle(it) }
    }

    /**
     * Throws NoSuchElementException if the store has no account with that id.
     */
    private fun acc(id: Int = 101) = server.store.accounts.first { it.id == id }
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.lettersList)
    /**
     * The progress view is the only signal of an unfinished request these tests read.
     */
    private fun busy(a: Activity) = a.findViewById<View>(R.id.letterProgress).visibility == View.VISIBLE

    /** Waits for the screen's requests to finish and lays the list out. */
    private fun idle(a: Activity) {
        // The wait lasts at least 300 ms, so it cannot pass before a request just started has
        // shown the progress view.
        val end = System.currentTimeMillis() + 300
        Host.waitFor { !busy(a) && System.currentTimeMillis() > end }
        // Rows are read as children, which exist only after the list has been measured and laid
        // out.
        layout(a)
    }

    private fun layout(a: Activity) = list(a).apply {
        // A 480 by 5000 pixel box, tall enough for every row the tests expect (up to 12) to get a
        // view at once.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 5000)
    }

    /** The rows on screen from top to bottom. */
    private fun rows(a: Activity) = list(a).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.sortedBy { it.top } }
    /**
     * Reads the message view by default; other ids, such as R.id.letterAuthor, read other fields
     * of the row.
     */
    private fun text(row: View, id: Int = R.id.letterMessage) = row.findViewById<TextView>(id).text.toString()
    private fun row(a: Activity, message: String) = rows(a).first { text(it) == message }
    /**
     * Compares the drawable resource id the background came from, which tells pending and stored
     * letters apart.
     */
    private fun background(row: View) = shadowOf(row.findViewById<View>(R.id.letterBackground).background).createdFromResId

    /**
     * A downward drag from y=100 to y=400 within 50 ms, taken by the screen as a pull for older
     * letters.
     */
    private fun pullDown(a: Activity) {
        val l = list(a)
        val t = SystemClock.uptimeMillis()
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 400f, 0))
    }

    /**
     * The latest dialog must be an AlertDialog or the cast throws; its positive button is pressed.
     */
    private fun confirm() {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Hands a data message straight to the app's messaging service, with the type, account id and
     * title as payload fields.
     */
    private fun push(accId: Int) = Robolectric.setupService(AbonMessagingService::class.java).onMessageReceived(
        RemoteMessage.Builder("app").addData("type", "NEW_LETTER").addData("accId", "$accId").addData("title", "New").build())

    @Test
    fun readingShowsTheConversationMarksItReadAndPagesOlderLetters() {
        val a = open()
        // Sorted newest first by id, so seed[0] is the newest letter and is expected as the bottom
        // row.
        val seed = acc().letters.sortedByDescending { it.id }
        assertEquals(seed[0].message, text(rows(a).last()))
        // Letter 10's row shows its author, while the newest letter's author view stays hidden.
        val notice = row(a, seed.first { it.id == 10 }.message)
        assertEquals("Диспетчерська служба", text(notice, R.id.letterAuthor))
        assertEquals(View.VISIBLE, notice.findViewById<View>(R.id.letterAuthor).visibility)
        assertEquals(View.GONE, row(a, seed[0].message).findViewById<View>(R.id.letterAuthor).visibility)
        // Opening the screen marks incoming letters read on the backend. Once none is unread, the
        // cached unread count must be zero and the result RESULT_OK.
        Host.waitFor { acc().letters.none { it.incoming && !it.readed } }
        assertEquals(0, AccountCardList.getCardById(101)!!.accountData!!.newLettersCount)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        // The first page shows 8 rows, and one pull shows all 12 stored letters, oldest on top. A
        // second pull still starts a request; after it, a third starts none.
        assertEquals(8, rows(a).size)
        pullDown(a)
        assertTrue(busy(a))
        idle(a)
        assertEquals(seed.map { it.message }.reversed(), rows(a).map { text(it) })
        pullDown(a)
        assertTrue(busy(a))
        idle(a)
        pullDown(a)
        assertFalse(busy(a))
        assertEquals(12, rows(a).size)
    }

    @Test
    fun sendingShowsThePendingLetterThenTheStoredOne() {
        // Account 103 holds two letters at first, since two sends bring the store to 4.
        val a = open(103, "petro.demo@example.com", "demo1234")
        val input = a.findViewById<EditText>(R.id.letterInput)
        input.setText("Дякую, чекатиму.")
        a.findViewById<View>(R.id.letterSend).performClick()
        // Laid out before idle, so the new row is seen while pending: pending background, emptied
        // input.
        layout(a)
        assertEquals("Дякую, чекатиму.", text(rows(a).last()))
        assertEquals(R.drawable.letter_background_pending, background(rows(a).last()))
        assertEquals("", input.text.toString())
        idle(a)
        assertTrue(acc(103).letters.any { it.message == "Дякую, чекатиму." })
        // Once the backend has stored the letter, the same row switches to the unread background.
        assertEquals(R.drawable.letter_background_unread, background(rows(a).last()))
        input.setText("Ще питання")
        // The keyboard's Done action sends just as the button does; the newest letter stays at the
        // bottom.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(a)
        assertEquals(listOf("Ще питання", "Дякую, чекатиму."), rows(a).takeLast(2).reversed().map { text(it) })
        assertEquals(4, acc(103).letters.size)
        // Done on the now empty input starts no request and adds no row, so 4 items remain.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(busy(a))
        assertEquals(4, list(a).adapter!!.itemCount)
    }

    @Test
    fun onlyTheOwnUnreadLetterCanBeDeleted() {
        val a = open()
        val mine = acc().letters.first { it.id == 13 }.message
        // Letter 13 is the only row with a visible delete button. Deleting asks for confirmation,
        // then removes the letter from both the store and the list.
        val buttons = rows(a).map { it.findViewById<View>(R.id.letterDelete).visibility == View.VISIBLE }
        assertEquals(listOf(mine), rows(a).filterIndexed { i, _ -> buttons[i] }.map { text(it) })
        row(a, mine).findViewById<View>(R.id.letterDelete).performClick()
        confirm()
        idle(a)
        assertTrue(acc().letters.none { it.id == 13 })
        assertTrue(rows(a).none { text(it) == mine })
    }

    @Test
    fun refusedSendAndDeleteAreToasted() {
        val a = open()
        val mine = acc().letters.first { it.id == 13 }
        // Marked read on the backend after the list was loaded, so the row still offers delete but
        // the server refuses and its message is toasted.
        mine.readed = true
        row(a, mine.message).findViewById<View>(R.id.letterDelete).performClick()
        confirm()
        idle(a)
        assertEquals(a.getString(R.string.deleteLetterError, "Видалити можна лише власний ще не прочитаний лист"), ShadowToast.getTextOfLatestToast())
        // With the conversation blocked, the send fails with the server's message, yet the unsent
        // text stays as the last row.
        acc().lettersBlocked = true
        a.findViewById<EditText>(R.id.letterInput).setText("Привіт")
        a.findViewById<View>(R.id.letterSend).performClick()
        idle(a)
        assertEquals(a.getString(R.string.sendLetterError, "Листування недоступне"), ShadowToast.getTextOfLatestToast())
        assertEquals("Привіт", text(rows(a).last()))
    }

    @Test
    fun blockedOrFailedConversationIsNotShown() {
        // A blocked conversation hides the letter content.
        acc(102).lettersBlocked = true
        val a = open(102)
        assertEquals(View.GONE, a.findViewById<View>(R.id.letterContent).visibility)
        // Account 101 is taken from the signed-in user. A second screen, still using the session
        // from the first open, toasts the fetch error and hides its content.
        server.store.users.first { it.email == "olena.test@example.com" }.accounts.remove(101)
        val b = Robolectric.buildActivity(LetterActivity::class.java,
            AccountFragmentActivity.accountFragmentIntent(101, LetterActivity::class.java, app)).setup().get()
        idle(b)
        assertEquals(b.getString(R.string.fetchLettersError, "Особовий рахунок не знайдено"), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, b.findViewById<View>(R.id.letterContent).visibility)
    }

    @Test
    fun conversationIsShownAgainWhenItsViewIsRebuiltWithoutTheNotificationPermission() {
        // Without the notification permission, rebuilding the fragment's view as the back stack
        // does must still leave the conversation visible.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = open()
        Host.rebuildView(a.supportFragmentManager.fragments.first { it is LetterFragment })
        idle(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.letterContent).visibility)
    }

    @Test
    fun pushForTheOpenConversationRefreshesItInsteadOfNotifying() {
        // Robolectric registers the manifest receiver without its priority (-1) and permission: register it as a device would.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AbonNotificationsReceiver }.forEach { app.unregisterReceiver(it.broadcastReceiver) }
        app.registerReceiver(AbonNotificationsReceiver(), IntentFilter("com.landeren.www.ABON_SHOW_NOTIFICATION").apply { priority = -1 },
            "com.landeren.www.PRIVATE", null, Context.RECEIVER_NOT_EXPORTED)
        val a = open()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // An unread incoming letter added only on the backend, so it can reach the screen only
        // through a refresh.
        acc().letters += Letter(2000, null, "Лист від постачальника", "20.12.2026 10:00", true, false, "Абонентський відділ")
        // A push for the open account refreshes the list and posts no notification.
        push(101)
        idle(a)
        assertEquals(0, nm.allNotifications.size)
        assertEquals("Лист від постачальника", text(rows(a).last()))
        // A push for another account posts one notification, whose content intent opens the
        // letters screen for account 102.
        push(102)
        idle(a)
        assertEquals(1, nm.allNotifications.size)
        val opened = shadowOf(nm.allNotifications[0].contentIntent).savedIntents.last()
        assertEquals(LetterActivity::class.java.name, opened.component!!.className)
        assertEquals(102, opened.getIntExtra("acc_id", 0))
    }
}
