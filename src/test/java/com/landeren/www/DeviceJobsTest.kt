/*
 * Robolectric tests of the meter screen: the device cards, entering a reading, the plausibility
 * check, sending and reloading, refresh with unsent readings, and the device-check dialog. open()
 * starts Host and pins the store's today to the 15th of the current month. It then runs the setup
 * hook, signs in as the given user and builds DeviceActivity from the given intent or from
 * newIntent. card() gives the RecyclerView a size on every poll, so that rows are bound under
 * Robolectric. enter() first confirms any dialog that is still showing, such as the info dialog,
 * then types a value into the picker and confirms it. tearDown stops Host after each test.
 */
package com.landeren.www

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.billing.chart.DeviceChecktermDialog
import app.billing.chart.DeviceViewHolder
import app.billing.chart.DevicesFragment
import com.landeren.www.card.DeviceActivity
import com.landeren.www.model.AccountCardList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private lateinit var server: StubServer

    @After
    fun tearDown() = Host.stop()

    private fun open(email: String, password: String, accId: Int, intent: Intent? = null, setup: (StubServer) -> Unit = {}): DeviceActivity {
        server = Host.start()
        // The 15th falls inside the reading window; a later test moves today to the 20th of the
        // previous month to fall outside it.
        server.store.today = LocalDate.now().withDayOfMonth(15)
        setup(server)
        val app = RuntimeEnvironment.getApplication()
        Host.signIn(email, password)
        return Robolectric.buildActivity(DeviceActivity::class.java, intent ?: DeviceActivity.newIntent(accId, app)).setup().get()
    }

    private fun dialog(): AlertDialog {
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message).text.toString()

    private fun card(a: DeviceActivity, i: Int = 0): View {
        val list = a.findViewById<RecyclerView>(R.id.refreshRecycler)
        // measure(0, 0) passes UNSPECIFIED specs and layout sets a 1000×3000 frame. This is
        // repeated on every poll, so the adapter binds rows until child i exists.
        Host.waitFor { list.measure(0, 0); list.layout(0, 0, 1000, 3000); list.childCount > i }
        return list.getChildAt(i)
    }

    /**
     * Returns null when the entry has no value.
     */
    private fun entry(card: View, id: Int) = card.findViewById<CardEntry>(id).value?.toString()

    @Test
    fun devicesListShowsOneCardPerDeviceAndTheInfoDialog() {
        val a = open("petro.demo@example.com", "demo1234", 103)
        // The info dialog shows as soon as the screen opens.
        assertEquals(a.getString(R.string.LBL_DEVICES_INFO), message(dialog()))
        val c = card(a)
        assertEquals(listOf("Газовий лічильник", "G4-1188230", "Кухня", "Г-77120", "10.10.2030", "6230"),
            listOf(R.id.detailsEntry5, R.id.detailsEntry8, R.id.detailsEntry9, R.id.detailsEntry10, R.id.detailsEntry1, R.id.detailsEntry3).map { entry(c, it) })
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.detailsButton).visibility)
    }

    private fun acc(id: Int) = server.store.accounts.first { it.id == id }

    private fun button(d: AlertDialog, which: Int) = d.getButton(which).performClick().also { Host.waitFor { true } }

    private fun enter(a: DeviceActivity, value: String): AlertDialog {
        // Confirms the dialog still showing, so that the details button is reachable.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) button(dialog(), DialogInterface.BUTTON_POSITIVE)
        card(a).findViewById<Button>(R.id.detailsButton).performClick()
        val d = dialog()
        d.findViewById<EditText>(R.id.pickerAmountInput).setText(value)
        button(d, DialogInterface.BUTTON_POSITIVE)
        return d
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun blockedReadingsAndAClosedWindowShowTheirLabelsInsteadOfTheEntryButton() {
        var a = open("petro.demo@example.com", "demo1234", 103) { acc(103).counterBlocked = true }
        var c = card(a)
        assertEquals(View.GONE, c.findViewById<View>(R.id.detailsButton).visibility)
        assertEquals(a.getString(R.string.LBL_COUNTER_BLOCKED), c.findViewById<TextView>(R.id.detailsLabel).text.toString())
        // Opens the same screen through a VIEW intent whose path ends with the account id.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/account/devices/103"))
        a = open("petro.demo@example.com", "demo1234", 103, link) { it.store.today = LocalDate.now().minusMonths(1).withDayOfMonth(20) }
        c = card(a)
        assertEquals(View.GONE, c.findViewById<View>(R.id.detailsButton).visibility)
        assertEquals(a.getString(R.string.LBL_OUT_OF_PERIOD), c.findViewById<TextView>(R.id.detailsLabel).text.toString())
    }

    @Test
    fun enteredReadingIsCheckedAndKeptOnTheCard() {
        val a = open("petro.demo@example.com", "demo1234", 103)
        // 16230 against the last reading of 6230 means a use of 10000. It is refused with a toast,
        // and the dialog stays open; 6250 gives 20 and is accepted.
        var d = enter(a, "16230")
        assertEquals(a.getString(R.string.counter_diff_invalid), toast())
        assertEquals("10000", d.findViewById<CardEntry>(R.id.pickerFirstCard).value.toString())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.pickerAmountInput).setText("6250")
        assertEquals("20", d.findViewById<CardEntry>(R.id.pickerFirstCard).value.toString())
        button(d, DialogInterface.BUTTON_POSITIVE)
        assertFalse(d.isShowing)
        val c = card(a)
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.detailsLayout).visibility)
        // The card keeps the entered value, today's date and the use until it is sent.
        assertEquals(listOf("6250", server.store.today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "20"),
            listOf(R.id.detailsEntry6, R.id.detailsEntry7, R.id.detailsEntry2).map { entry(c, it) })
        assertTrue(a.findViewById<Button>(R.id.refreshButton).isEnabled)
    }

    @Test
    fun sentReadingsAreStoredByTheServerAndTheListReloads() {
        val a = open("petro.demo@example.com", "demo1234", 103)
        enter(a, "6250")
        a.findViewById<Button>(R.id.refreshButton).performClick()
        val d = dialog()
        val date = server.store.today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        // The confirmation lists each unsent reading with its device number, value and date.
        assertEquals("${a.getString(R.string.LBL_SEND_CONFIRM)}\n${a.getString(R.string.LBL_COUNTER_ROW, "G4-1188230", "6250", date)}", message(d))
        button(d, DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { entry(card(a), R.id.detailsEntry3) == "6250" }
        assertEquals(a.getString(R.string.LBL_SEND_SUCCESS), toast())
        // The server stored 6250. After the reload, the card shows it as the last reading and the
        // send button is disabled again.
        assertEquals(6250L, acc(103).devices[0].readings.last().value)
        assertEquals(date, entry(card(a), R.id.detailsEntry4))
        assertFalse(a.findViewById<Button>(R.id.refreshButton).isEnabled)
    }

    @Test
    fun refreshWithUnsentReadingsAsksFirstAndARefusedSendShowsTheServerMessage() {
        val a = open("petro.demo@example.com", "demo1234", 103)
        enter(a, "6250")
        // Calls the private refresh listener by reflection, as a swipe would. Unsent readings make
        // it ask first, and declining keeps the entered value.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.findViewById(R.id.refreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        var d = dialog()
        assertEquals(a.getString(R.string.LBL_NOT_SENT), message(d))
        button(d, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("6250", entry(card(a), R.id.detailsEntry6))
        // Blocking readings makes the server refuse the send. Its message appears in the toast,
        // the reloaded card hides the button, and the stored reading stays at 6230.
        acc(103).counterBlocked = true
        a.findViewById<Button>(R.id.refreshButton).performClick()
        button(dialog(), DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { toast() != null }
        assertEquals(a.getString(R.string.LBL_SEND_ERROR, "Передачу показників заблоковано"), toast())
        Host.waitFor { card(a).findViewById<View>(R.id.detailsButton).visibility == View.GONE }
        assertEquals(6230L, acc(103).devices[0].readings.last().value)
    }

    @Test
    fun plausibilityRuleAllowsRollOverAndRefusesLargeOrNegativeUse() {
        // The arguments run last reading, new reading, digit count. A roll-over gives 100000 -
        // 99000 + 200 = 1200 with five digits, and 10000 - 9990 + 5 = 15 with four.
        assertEquals(true to 1200, DeviceViewHolder.calculateDiff(99000, 200, 5))
        assertEquals(false to -230, DeviceViewHolder.calculateDiff(6230, 6000, 5))
        assertEquals(false to 5000, DeviceViewHolder.calculateDiff(1000, 6000, null))
        assertEquals(true to 15, DeviceViewHolder.calculateDiff(9990, 5, 4))
        assertEquals(false to 1000, DeviceViewHolder.calculateDiff(100, 1100, 4))
        assertEquals(true to 49999, DeviceViewHolder.calculateDiff(0, 49999, 6))
    }

    @Test
    fun deviceCheckIsSentOnConfirmAndCancellingClosesTheScreen() {
        var a = open("olena.test@example.com", "test1234", 101)
        var d = dialog()
        // The check dialog names the second device. Confirming stores a check code on the server
        // and then shows the info dialog; cancelling closes the screen and stores nothing.
        assertEquals(a.getString(R.string.deviceNumberFormat, "ХВ-0457813"), (shadowOf(d).view as TextView).text.toString())
        button(d, DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(a.getString(R.string.LBL_DEVICES_INFO), message(dialog()))
        assertFalse(acc(101).devices[1].infoCd.isNullOrEmpty())
        a = open("olena.test@example.com", "test1234", 101)
        button(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertTrue(acc(101).devices[1].infoCd.isNullOrEmpty())
        a = open("petro.demo@example.com", "demo1234", 103)
        // The dialog is shown directly with these arguments, and showing it closes the screen.
        DeviceChecktermDialog.newInstance(103, 1).show(a.supportFragmentManager, "DeviceChecktermDialog")
        Host.waitFor { true }
        assertTrue(a.isFinishing)
    }

    @Test
    fun devicesListCanBeShownAgainWhileTheScreenIsOpen() {
        val a = open("petro.demo@example.com", "demo1234", 103)
        // Rebuilding the list's view must show the cards again with their entry buttons.
        Host.rebuildView(a.supportFragmentManager.fragments.first { it is DevicesFragment })
        assertEquals(View.VISIBLE, card(a).findViewById<View>(R.id.detailsButton).visibility)
    }
}
