/*
 * Tests the payment screen and the three in-app provider screens it opens, against a backend
 * Host.start resets before each test. Each test signs in, opens the payment screen for account 101
 * and waits until the card has both its balances and its order history. A provider is picked by
 * adapter position: the click records an activity intent, and the test builds that activity
 * itself. Provider screens load a generated script into a WebView, which the tests read back from
 * the last loaded URL. The tests then set the outcome by calling the WebView client with return
 * URLs, while PaidServer and store edits steer the backend's answers.
 */
package com.landeren.www

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.landeren.www.card.PaymentActivity
import com.landeren.www.card.payment.OshadActivity
import com.landeren.www.card.payment.PlatonActivity
import com.landeren.www.card.payment.PortmoneActivity
import com.landeren.www.model.AccountCardList
import com.sun.net.httpserver.HttpExchange
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.Order
import server.Params
import server.StubServer
import server.User

/**
 * Reads the first row of DownloadManager's table, or null while nothing has been enqueued.
 */
internal fun downloadUri(): String? = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
    .query(DownloadManager.Query()).use { if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) else null }

/** The test's own copy of the stand-in, which answers paid when told to. */
class PaidServer : StubServer(Host.PORT) {
    /**
     * Switched between attempts; it changes only the payment status answer.
     */
    var paid = false
    /**
     * While paid is set, a check_payment_status call gets a success reply; every other location
     * gets the backend's normal answer.
     */
    override fun call(loc: String, p: Params, user: User?, jwt: String, x: HttpExchange): Any? =
        if (paid && loc == "check_payment_status") mapOf("type" to "success", "message" to "1") else super.call(loc, p, user, jwt, x)
}

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() { server = Host.start() }

    @After
    fun tearDown() = Host.stop()

    /**
     * Both the balances and the order history must be on the cached card, so later reads of them
     * are not null.
     */
    private fun open(accId: Int = 101): PaymentActivity {
        Host.signIn()
        val a = Robolectric.buildActivity(PaymentActivity::class.java, PaymentActivity.newIntent(accId, app)).setup().get()
        Host.waitFor { AccountCardList.getCardById(accId)!!.run { saldoServices != null && paymentOrders != null } }
        return a
    }

    private fun magazines(a: Activity) = a.findViewById<RecyclerView>(R.id.magazineRecycler)

    private fun item(rv: RecyclerView, pos: Int): View {
        // Each round advances the main looper by 50 ms so posted layout passes run, until a holder
        // exists for that position.
        Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Robolectric records the started activity instead of launching it, so the intent is taken
     * from the shadow.
     */
    private fun chosen(a: PaymentActivity, pos: Int): Intent = item(magazines(a), pos).performClick().let { shadowOf(a).nextStartedActivity }

    private fun <T : Activity> choose(a: PaymentActivity, pos: Int, cls: Class<T>): T = Robolectric.buildActivity(cls, chosen(a, pos)).setup().get()

    /**
     * Waits until the WebView has been asked to load something, then returns that URL, which
     * carries the generated script.
     */
    private fun page(web: WebView): String {
        Host.waitFor { shadowOf(web).lastLoadedUrl != null }
        return shadowOf(web).lastLoadedUrl
    }

    /**
     * Base64-decodes the text between the script's first two single quotes into the page HTML.
     */
    private fun html(js: String) = String(Base64.decode(js.substringAfter("'").substringBefore("'"), Base64.DEFAULT))

    /**
     * Waits for the status view to become visible, then returns its text.
     */
    private fun shown(v: TextView): String {
        Host.waitFor { v.visibility == View.VISIBLE }
        return v.text.toString()
    }

    /**
     * Presses 5 px below the last row's bottom and lifts 300 px lower: a drag past the list's end,
     * with both events at the same time.
     */
    private fun pull(v: RecyclerView) = v.getChildAt(v.childCount - 1).bottom.let { listOf(MotionEvent.ACTION_DOWN to it + 5f, MotionEvent.ACTION_UP to it + 300f) }.forEach { (act, y) ->
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), act, 10f, y, 0))
    }

    /**
     * The expected refusal text for an order the backend reports unpaid, built from the order's id
     * and sum.
     */
    private fun refusal(o: Order) = app.getString(R.string.RESULT_MESSAGE,
        "Платіжна система не підтвердила оплату замовлення ${o.site_order_id} на суму ${o.sum_pay} грн")

    @Test
    fun paymentScreenListsProvidersAndOpensEach() {
        val a = open()
        // Opening the screen first shows an alert dialog with the payment message.
        assertEquals(app.getString(R.string.payment_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val rv = magazines(a)
        // Four providers are listed; the first row is a TextView with a top compound drawable.
        assertEquals(4, rv.adapter!!.itemCount)
        val first = item(rv, 0) as TextView
        assertEquals("Оплата банківською карткою через Portmone", first.text.toString())
        assertTrue(first.compoundDrawables[1] != null)
        val acc = server.store.accounts.first { it.id == 101 }
        // The card's balance for the account's second service must equal the store's own
        // computation, within 0.001.
        assertEquals(server.store.saldo(acc, acc.services[1]), AccountCardList.getCardById(101)!!.saldoServices!!.getByServiceId(acc.services[1].id)!!.saldo, 0.001)
        // The first three rows start in-app screens, each given the account id and a provider id
        // one above its position.
        listOf(PortmoneActivity::class.java, PlatonActivity::class.java, OshadActivity::class.java).forEachIndexed { i, cls ->
            val intent = chosen(a, i)
            assertEquals(cls.name, intent.component!!.className)
            assertEquals(listOf(101, i + 1), listOf(intent.getIntExtra("acc_id", 0), intent.getIntExtra("magazine_id", 0)))
        }
        // The fourth row opens a link through ACTION_VIEW instead of an in-app screen.
        val link = chosen(a, 3)
        assertEquals(listOf(Intent.ACTION_VIEW, "https://pay.example.org/privat24"), listOf(link.action, link.dataString))
    }

    @Test
    fun providersFailureShowsToastAndEdgePullRetries() {
        val a = open()
        val card = AccountCardList.getCardById(101)!!
        // With account 101 taken from the first user, the edge pull's reload fails and the
        // server's message is toasted.
        server.store.users[0].accounts.remove(101)
        pull(magazines(a))
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.request_failed, "Особовий рахунок не знайдено"), ShadowToast.getTextOfLatestToast())
        server.store.users[0].accounts.add(101)
        // Cleared so the next wait passes only on a fresh load after access is restored.
        card.saldoServices = null
        pull(magazines(a))
        Host.waitFor { card.saldoServices != null }
        assertEquals(4, card.paymentMagazines!!.size)
    }

    @Test
    fun portmoneChecksAmountPostsFormAndTheOrderReachesHistory() {
        val a = open()
        val card = AccountCardList.getCardById(101)!!
        // The amount field starts with the first service's balance, which must be positive.
        val saldo = card.saldoServices!!.getByServiceId(1)!!.saldo
        val p = choose(a, 0, PortmoneActivity::class.java)
        val amount = p.findViewById<EditText>(R.id.webAmount)
        assertTrue(saldo > 0)
        assertEquals("$saldo", amount.text.toString())
        // Both "1" and "." fail the amount check and create no order, as the single order read
        // later shows.
        for (text in listOf("1", ".")) {
            amount.setText(text)
            p.findViewById<View>(R.id.webPay).performClick()
            assertEquals(app.getString(R.string.invalid_amount), amount.error)
        }
        amount.setText("250")
        p.findViewById<View>(R.id.webPay).performClick()
        val web = p.findViewById<WebView>(R.id.webView)
        val js = page(web)
        // Paying 250 makes one order with the sum as "250.00". The script posts to the backend's
        // payment path with the order number and a return URL the app catches.
        val o = server.store.orders.single()
        assertEquals("250.00", o.sum_pay)
        assertTrue(js, js.contains("var to = 'http://127.0.0.1:${Host.PORT}/payment/portmone'"))
        assertTrue(js, js.contains("bill_amount: '250', shop_order_number: '${o.site_order_id}', success_url:'abon://portmone_success'"))
        assertTrue(js, js.contains("payee_id: '1001'"))
        // The screen's result is already RESULT_OK once the page has been loaded.
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "abon://portmone_success"))
        assertEquals(app.getString(R.string.SUCCESS_MESSAGE), shown(p.findViewById(R.id.webStatus)))
        // The provider's result is handed back to the payment screen. The screen then reloads the
        // history until the new order appears, and sets its own result.
        shadowOf(a).receiveResult(p.intent, shadowOf(p).resultCode, null)
        Host.waitFor { card.paymentOrders?.size == 1 }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val row = item(a.findViewById(R.id.listRecycler), 0) as CardEntry
        // The history row shows the sum and an unpaid status on two lines.
        assertEquals("250.00\nНе оплачено", row.value.toString())
    }

    @Test
    fun portmoneShowsAFailedOrderRefreshOrStatusRequest() {
        val a = open()
        // Each pass breaks one step between loading the page and handling the reject return URL.
        // The order is deleted, or the backend is down for the refresh, or it stops in the
        // callback of a request queued after those the reject URL started.
        for (fail in listOf("order", "refresh", "status")) {
            val p = choose(a, 0, PortmoneActivity::class.java)
            p.findViewById<EditText>(R.id.webAmount).setText("250")
            p.findViewById<View>(R.id.webPay).performClick()
            val web = p.findViewById<WebView>(R.id.webView)
            page(web)
            if (fail == "order") server.store.orders.clear()
            if (fail == "refresh") server.stop()
            shadowOf(web).webViewClient.onPageStarted(web, "abon://portmone_reject", null)
            if (fail == "status") AuthenticatedRequest.GetFaq(app).execute { _, _ -> server.stop() }
            // A missing order shows the server's message; a failed request shows the generic
            // failure text.
            val error = if (fail == "order") app.getString(R.string.ERROR_MESSAGE, "Замовлення не знайдено") else app.getString(R.string.requestFailed)
            assertEquals(error, shown(p.findViewById(R.id.webStatus)))
            // Restarted for the next pass; the order case never stopped the backend.
            if (fail != "order") server.start()
        }
    }

    @Test
    fun platonSumsServicesWithCommissionAndRejectShowsReason() {
        // Position 1 opens the second provider's screen.
        val p = choose(open(), 1, PlatonActivity::class.java)
        val fields = p.findViewById<ViewGroup>(R.id.payFields)
        val acc = server.store.accounts.first { it.id == 101 }
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it) as TextInputLayout }
        // One input per account service, each hinted with the service's name.
        assertEquals(acc.services.map { it.name }, inputs.map { it.hint.toString() })
        // Paying with every field empty is refused with a toast.
        p.findViewById<View>(R.id.payButton).performClick()
        assertEquals(app.getString(R.string.invalidPaymentSum), ShadowToast.getTextOfLatestToast())
        // Fills the first two inputs and returns the sum, commission and total rows, so 123.45 and
        // 67.8 give a sum of 191.25.
        val entries = { a: String, b: String ->
            inputs[0].editText!!.setText(a)
            inputs[1].editText!!.setText(b)
            listOf(R.id.paySum, R.id.payCommission, R.id.payTotal).map { p.findViewById<CardEntry>(it).value.toString() }
        }
        // The gross-up rounds a real fraction of a kopeck up, but not the fraction that adding doubles leaves.
        assertEquals(listOf("191.25", "5.41", "196.66"), entries("123.45", "67.8"))
        // 66.54 + 166.86 makes 233.40, and a 6.60 commission brings it to exactly 240.00, which
        // becomes the order's sum.
        assertEquals(listOf("233.40", "6.60", "240.00"), entries("66.54", "166.86"))
        p.findViewById<View>(R.id.payButton).performClick()
        val web = p.findViewById<WebView>(R.id.webView)
        val page = html(page(web))
        val o = server.store.orders.single()
        assertEquals("240.00", o.sum_pay)
        // The decoded page lists the first service's amount with escaped currency text, the
        // commission and the total.
        assertTrue(page, page.contains("66.54 &#1075;&#1088;&#1085;") && page.contains(": 6.60 ") && page.contains(": 240.00 "))
        // Loading this order's rejected return URL shows the refusal text.
        shadowOf(web).webViewClient.onPageStarted(web, "http://127.0.0.1:${Host.PORT}/payment/platon_rejected?order=${o.site_order_id}", null)
        assertEquals(refusal(o), shown(p.findViewById(R.id.payResult)))
    }

    @Test
    fun platonTotalsOnlyTheShownFieldsAfterItsViewIsRecreated() {
        val p = choose(open(), 1, PlatonActivity::class.java)
        val input = { i: Int -> (p.findViewById<ViewGroup>(R.id.payFields).getChildAt(i) as TextInputLayout).editText!! }
        input(0).setText("123.45")
        // Once the form's fragment view is rebuilt, the value typed before must not count; only
        // the two new entries make up 240.00.
        Host.rebuildView(p.supportFragmentManager.findFragmentById(android.R.id.content)!!)
        input(0).setText("66.54")
        input(1).setText("166.86")
        assertEquals("240.00", p.findViewById<CardEntry>(R.id.payTotal).value.toString())
    }

    @Test
    fun oshadAcceptedAsksStatusAndShowsTheOutcome() {
        // Replaces the backend setUp started; Host.start stops the earlier one first.
        val paid = PaidServer()
        server = Host.start(paid)
        val a = open()
        // Two orders in turn, first unpaid and then paid, with the status answer switched before
        // each.
        for (expectPaid in listOf(false, true)) {
            paid.paid = expectPaid
            val p = choose(a, 2, OshadActivity::class.java)
            p.findViewById<EditText>(R.id.webAmount).setText("300")
            p.findViewById<View>(R.id.webPay).performClick()
            val web = p.findViewById<WebView>(R.id.webView)
            val page = html(page(web))
            val o = server.store.orders.last()
            // The page names this order's accepted return URL; loading it makes the outcome follow
            // the backend's status answer.
            assertTrue(page, page.contains("/payment/oshad_accepted?order=${o.site_order_id}"))
            shadowOf(web).webViewClient.onPageStarted(web, "http://127.0.0.1:${Host.PORT}/payment/oshad_accepted?order=${o.site_order_id}", null)
            assertEquals(if (expectPaid) app.getString(R.string.SUCCESS_MESSAGE) else refusal(o), shown(p.findViewById(R.id.webStatus)))
        }
    }

    @Test
    fun orderHistoryPagesByOffsetAndFetchesReceipts() {
        (1..25).forEach { server.store.orders += Order(it, 101, "101-$it", "$it.01.2026 10:00", "$it.00", "Portmone") }
        // Orders 1 to 25 for account 101, order n with sum n.00.
        val a = open()
        val card = AccountCardList.getCardById(101)!!
        // The first page holds 20 orders, while the count reports all 25.
        assertEquals(listOf(20, 25), listOf(card.paymentOrders!!.size, card.paymentOrders!!.ordersCount))
        val rv = a.findViewById<RecyclerView>(R.id.listRecycler)
        // Scrolling to the last loaded row fetches the rest, and order 1 comes last, so the list
        // runs newest first.
        rv.scrollToPosition(19)
        Host.waitFor { card.paymentOrders!!.size == 25 }
        assertEquals("1.00", card.paymentOrders!!.last().sumPay)
        rv.scrollToPosition(0)
        // The top row is order 25. Clicking it enqueues a receipt download from the backend's
        // ticket path, keyed by the store's single download entry.
        val row = item(rv, 0) as CardEntry
        assertEquals("25.01.2026 10:00\nPortmone", row.name.toString())
        row.performClick()
        Host.waitFor { downloadUri() != null }
        assertEquals("http://127.0.0.1:${Host.PORT}/mobile/1/do_download_ticket/${server.store.downloads.keys.single()}", downloadUri())
    }
}
