/*
 * Robolectric tests of an account's ticket screen against a StubServer, covering listing, creating
 * with or without a sum prompt, removing and downloading. open clears the account card's cached
 * tickets, launches TicketActivity for the account and waits until the tickets load or the error
 * text shows. rows waits until each adapter item has a child view and returns those rows as
 * CardEntry views. tickets reads the server store's list for the account, so each action can be
 * checked on both sides.
 */
package com.landeren.www

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.AccountFragmentActivity
import com.landeren.www.card.TicketActivity
import com.landeren.www.model.AccountCardList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class TicketJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() { server = Host.start() }

    @After
    fun tearDown() = Host.stop()

    private fun open(accId: Int): TicketActivity {
        // Null marks the tickets as not loaded, so the wait below can only end on this screen's
        // own load; ?. skips an account with no card.
        AccountCardList.getCardById(accId)?.tickets = null
        val intent = AccountFragmentActivity.accountFragmentIntent(accId, TicketActivity::class.java, app)
        val a = Robolectric.buildActivity(TicketActivity::class.java, intent).setup().get()
        // Loading ends in one of two ways: tickets stored on the card, or the error text made
        // visible.
        Host.waitFor { AccountCardList.getCardById(accId)!!.tickets != null || a.findViewById<View>(R.id.listErrorText).visibility == View.VISIBLE }
        return a
    }

    private fun rows(a: TicketActivity): List<CardEntry> {
        val rv = a.findViewById<RecyclerView>(R.id.listRecyclerView)
        // Waits until each adapter item has a child view, so all of the list's rows can be read at
        // once.
        Host.waitFor { rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { rv.getChildAt(it) as CardEntry }
    }

    private fun visible(a: TicketActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun tickets(accId: Int) = server.store.accounts.first { it.id == accId }.tickets

    @Test
    fun listShowsTicketsEmptyTextOrTheServersMessage() {
        Host.signIn()
        val a = open(101)
        // Account 101 starts with one ticket, shown as its date and its sum.
        assertEquals(listOf("05.11.2026" to "453.2"), rows(a).map { it.name to it.value })
        assertEquals(false, visible(a, R.id.listEmptyText))
        assertEquals(true, visible(open(102), R.id.listEmptyText))
        // Taking 101 away from the user makes the server refuse the account, and its message
        // appears in the error text.
        server.store.users[0].accounts.remove(101)
        val failed = open(101)
        assertEquals("Особовий рахунок не знайдено", failed.findViewById<TextView>(R.id.listErrorText).text.toString())
    }

    @Test
    fun createAsksTheSumOnlyWhenTheServerNeedsIt() {
        Host.signIn()
        val a = open(101)
        // For account 101 the header creates a ticket at once, with no dialog, which makes two
        // rows.
        a.findViewById<View>(R.id.listHeaderText).performClick()
        Host.waitFor { rows(a).size == 2 }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Account 103 belongs to a second user and needs a sum. A sum of "1" is rejected with
        // invalid_amount and nothing is created; 250 is stored as 250.0 and shown as "250.0".
        Host.signIn("petro.demo@example.com", "demo1234")
        val b = open(103)
        b.findViewById<View>(R.id.listHeaderText).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText
        input.setText("1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.invalid_amount), input.error)
        assertEquals(0, tickets(103).size)
        input.setText("250")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { rows(b).size == 1 }
        assertEquals(250.0, tickets(103).single().sum_pay, 0.0)
        assertEquals("250.0", rows(b).single().value)
    }

    @Test
    fun removeAsksToConfirmAndTheTicketLeavesTheList() {
        Host.signIn()
        val a = open(101)
        // A long press asks for confirmation, and the positive button removes the ticket on the
        // server and from the list.
        rows(a).single().performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { visible(a, R.id.listEmptyText) }
        assertEquals(0, tickets(101).size)
        assertEquals(0, rows(a).size)
    }

    @Test
    fun downloadHandsTheFileToTheDownloadManager() {
        Host.signIn()
        rows(open(101)).single().performClick()
        Host.waitFor { downloadUri() != null }
        // The file is fetched from the local stub server under the one key in its downloads.
        assertEquals("http://127.0.0.1:${Host.PORT}/mobile/1/do_download_ticket/${server.store.downloads.keys.single()}", downloadUri())
    }
}
