/*
 * Robolectric tests that drive the real account screens against a StubServer that Host starts
 * before each test and stops after it. Each flow begins with login, which walks from
 * LandeRenActivity through LoginActivity and back until the card list holds two accounts. Later
 * helpers open AddAccountActivity or AccountInfoActivity by capturing the intent the parent
 * started for a result, building the child from it and feeding the child's result code back. Waits
 * go through settle, which advances the main looper in 20 ms steps until a condition holds. Tests
 * change server.store data, such as the user's account ids or letter flags, before a refresh to
 * steer the server's replies.
 */
package com.landeren.www

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.res.BadgeDrawable
import com.google.android.material.navigation.NavigationView
import com.landeren.www.card.AccountInfoActivity
import com.landeren.www.model.AccountCardList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import server.StubServer
import java.time.Duration

/**
 * The tall screen qualifier lets the RecyclerViews lay out every card and row at once, which the
 * childCount checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountJobsTest {
    private lateinit var server: StubServer
    /**
     * Looked up on each access so it reads the store of the server started for the current test;
     * first throws if no user has that email.
     */
    private val olena get() = server.store.users.first { it.email == "olena.test@example.com" }
    private val acc get() = server.store.accounts.first { it.id == 101 }
    private val water = "КП «Тестопільводоканал»"
    private val village = "КП «Вода Вигаданого»"
    private val service = "Водопостачання"

    @Before
    fun setUp() {
        server = Host.start()
    }

    @After
    fun tearDown() = Host.stop()

    /**
     * Each step idles the main looper for 20 ms and then evaluates done; with the default done the
     * wait ends after one step.
     */
    private fun settle(done: () -> Boolean = { true }) = Host.waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    /**
     * Returns the TextView texts depth-first in child order; ViewGroups add nothing themselves and
     * other leaf views are skipped.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Returns the first view in depth-first order whose text equals t exactly, or null when none
     * does.
     */
    private fun byText(v: View, t: String): View? = if (v is TextView && v.text.toString() == t) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { byText(g.getChildAt(it), t) } }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog; the settle afterwards
     * lets the work started by the click run.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick().also { settle() }
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun <T : Activity> next(from: Activity, cls: Class<T>): Pair<Intent, T> {
        // Settling first makes sure a startActivityForResult posted by the preceding click has
        // been recorded before it is read.
        settle()
        // Reading the request consumes it, so a later call sees the next one.
        val req = shadowOf(from).nextStartedActivityForResult.intent
        return req to Robolectric.buildActivity(cls, req).setup().get()
    }

    /**
     * Only the child's result code is delivered; the data intent is null.
     */
    private fun back(to: Activity, req: Intent, from: Activity) = shadowOf(to).receiveResult(req, shadowOf(from).resultCode, null)

    /**
     * The private listener is read by reflection and called directly, which triggers a refresh
     * without simulating a swipe.
     */
    private fun pull(v: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The app's start: accepts the privacy text and logs in through LoginActivity. */
    private fun login(): Activity {
        val main = Robolectric.buildActivity(LandeRenActivity::class.java).setup().get()
        // Waits until the start dialog is showing and cannot be cancelled, which tells it apart
        // from other dialogs.
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && !shadowOf(it).isCancelable } == true }
        confirm()
        val (req, login) = next(main, LoginActivity::class.java)
        login.findViewById<TextView>(R.id.formEditText).text = olena.email
        login.findViewById<TextView>(R.id.formSecondEditText).text = olena.password
        click(login, R.id.formActionButton)
        settle { login.isFinishing }
        back(main, req, login)
        // olena has two linked accounts, so two cards mark a finished load.
        settle { cards(main).childCount == 2 }
        return main
    }

    private fun cards(main: Activity) = main.findViewById<RecyclerView>(R.id.listRecycler)
    /**
     * Reads the first URL span in the first card's info text; a card without a link throws
     * IndexOutOfBoundsException.
     */
    private fun link(main: Activity) = cards(main).getChildAt(0).findViewById<TextView>(R.id.summaryInfo).urls[0].url

    private fun openAdd(main: Activity): Pair<Intent, AddAccountActivity> {
        click(main, R.id.mainFab)
        // Three visible rows in the organisation list mark the end of loading.
        return next(main, AddAccountActivity::class.java).also { settle { orgs(it.second).childCount == 3 } }
    }

    private fun orgs(add: Activity) = add.findViewById<ViewGroup>(R.id.fragmentContainer).getChildAt(0) as ExpandableListView

    private fun tap(list: ExpandableListView, text: String) {
        settle { byText(list, text) != null }
        var v = byText(list, text)!!
        // If the matched text has its own click listener it is clicked; otherwise the loop climbs
        // to the list's direct child and performs an item click at its flat position, which is how
        // ExpandableListView delivers group and child clicks.
        if (v.hasOnClickListeners()) v.performClick() else {
            while (v.parent !== list) v = v.parent as View
            list.performItemClick(v, list.getPositionForView(v), 0)
        }
        settle()
    }

    private fun openInfo(main: Activity): Pair<Intent, AccountInfoActivity> {
        cards(main).getChildAt(0).performClick()
        // Four info rows mark a finished load of the account.
        return next(main, AccountInfoActivity::class.java).also { settle { rows(it.second).childCount == 4 } }
    }

    private fun rows(info: Activity) = info.findViewById<RecyclerView>(R.id.listRecyclerView)
    private fun menu(info: Activity, id: Int) = shadowOf(info).optionsMenu.findItem(id)

    /**
     * Draws the badge onto a plain Canvas and returns the strings the shadow canvas recorded; an
     * empty list means no number was drawn.
     */
    private fun badge(info: Activity): List<String> {
        val c = Canvas()
        ((menu(info, R.id.menuLetters).icon as LayerDrawable).findDrawableByLayerId(R.id.badgeLayer) as BadgeDrawable).draw(c)
        return (0 until shadowOf(c).textHistoryCount).map { shadowOf(c).getDrawnTextEvent(it).text }
    }

    private fun unlink(info: Activity) {
        shadowOf(info).clickMenuItem(R.id.menuUnlink)
        settle()
        // The confirmation title must name the account number before the test confirms.
        assertEquals(info.getString(R.string.unlinkTitle, acc.number), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString())
        confirm()
        settle { toast() != null }
    }

    @Test
    fun accountListShowsTheLinkedAccounts() {
        val main = login()
        val header = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        // The header's first TextView is empty, followed by the full name and then the email.
        assertEquals(listOf("", "${olena.first_name} ${olena.last_name}", olena.email), texts(header))
        val (debt, over) = cards(main).getChildAt(0) to cards(main).getChildAt(1)
        // The card shows the due balance with its spaces turned into line breaks.
        assertTrue(texts(debt).containsAll(listOf(acc.number, acc.fio, acc.address, water,
            main.getString(R.string.balance_due, server.store.saldo(acc)).replace(" ", "\n"))))
        assertEquals(main.getColor(android.R.color.holo_red_dark), debt.findViewById<TextView>(R.id.summarySubtitle).currentTextColor)
        assertEquals(main.getColor(android.R.color.holo_green_light), over.findViewById<TextView>(R.id.summarySubtitle).currentTextColor)
        // The card link points at the local stub server for account 101.
        assertEquals("http://127.0.0.1:${Host.PORT}/account/info/101", link(main))
        assertTrue(main.findViewById<View>(R.id.mainFab).isShown)
        val news = { cards(main).getChildAt(0).findViewById<View>(R.id.summaryInfo).visibility }
        assertEquals(View.VISIBLE, news())
        // Clearing the first card's cached content and rebinding hides its info text.
        AccountCardList[0].cardContent = null
        cards(main).adapter!!.notifyDataSetChanged()
        settle()
        assertEquals(View.GONE, news())
        // Eight more entries for id 103 give ten accounts, and with ten cards the add button is
        // expected to be hidden.
        olena.accounts.addAll(List(8) { 103 })
        pull(main.findViewById(R.id.mainRefreshContent))
        settle { cards(main).adapter!!.itemCount == 10 }
        settle { !main.findViewById<View>(R.id.mainFab).isShown }
    }

    @Test
    fun addAccountLinksTheChosenOrganisation() {
        val main = login()
        val (req, add) = openAdd(main)
        val list = orgs(add)
        tap(list, service)
        tap(list, water)
        assertEquals(water, add.supportActionBar!!.title)
        tap(list, village)
        assertEquals(village, add.supportActionBar!!.title)
        // After another organisation is chosen, the previous one's row no longer has a background.
        assertNull((byText(list, water)!!.parent as View).background)
        add.findViewById<TextView>(R.id.accountNumber).text = "4001122"
        add.findViewById<TextView>(R.id.accountName).text = "Dacha"
        click(add, R.id.accountSubmit)
        settle { add.isFinishing }
        assertEquals(add.getString(R.string.addSuccess), toast())
        back(main, req, add)
        settle { cards(main).childCount == 3 }
        // The new third card shows the group name followed by the chosen organisation.
        assertTrue(texts(cards(main).getChildAt(2)).contains("Водоканали Умовного району - $village"))
    }

    @Test
    fun addAccountChecksTheFieldsAndShowsTheRefusal() {
        val (_, add) = openAdd(login())
        val number = add.findViewById<TextView>(R.id.accountNumber)
        val name = add.findViewById<TextView>(R.id.accountName)
        // Submitting the empty form raises all three checks at once: a toast for the organisation
        // and errors on both fields.
        click(add, R.id.accountSubmit)
        assertEquals(add.getString(R.string.orgRequired), toast())
        assertEquals(add.getString(R.string.emptyAccount), number.error.toString())
        assertEquals(add.getString(R.string.enterAccountName), name.error.toString())
        tap(orgs(add), service)
        tap(orgs(add), water)
        number.text = "999"
        // With a number entered its error clears, while the missing name still blocks the request.
        click(add, R.id.accountSubmit)
        assertNull(number.error)
        assertEquals(add.getString(R.string.enterAccountName), name.error.toString())
        name.text = "Home"
        click(add, R.id.accountSubmit)
        // The refusal arrives from the server asynchronously and lands on the number field, naming
        // both the number and the organisation.
        settle { number.error != null }
        assertEquals("Особовий рахунок 999 не знайдено в $water", number.error.toString())
        assertFalse(add.isFinishing)
    }

    @Test
    fun accountInfoShowsBalanceInfoAndMenu() {
        val (_, info) = openInfo(login())
        val balance = info.findViewById<TextView>(R.id.listFooterText)
        assertEquals(info.getString(R.string.balanceDebt, server.store.saldo(acc)), balance.text.toString())
        assertEquals(info.getColor(android.R.color.holo_red_dark), balance.currentTextColor)
        // Climbs from the matched text up through its parents to the first CardEntry and returns
        // it.
        val entry = { t: String -> generateSequence(byText(rows(info), t)) { it.parent as? View }.first { it is CardEntry } as CardEntry }
        assertTrue(entry("Заборгованість").alert)
        assertFalse(entry("Власник").alert)
        // Clicking the site row starts a view intent for its https address.
        byText(rows(info), "vodokanal.example.org")!!.performClick()
        assertEquals(Uri.parse("https://vodokanal.example.org"), started().data)
        for (id in listOf(R.id.menuDevices, R.id.menuLetters, R.id.menuBilling, R.id.menuTickets, R.id.menuPayments, R.id.menuUnlink))
            assertTrue(menu(info, id).isVisible)
        // The badge shows the count of incoming letters that are unread.
        assertEquals(listOf("${acc.letters.count { it.incoming && !it.readed }}"), badge(info))
        acc.letters.forEach { it.readed = true }
        pull(info.findViewById(R.id.listRefreshLayout))
        // Once every letter is marked read and the list refreshed, the badge draws nothing.
        settle { badge(info).isEmpty() }
    }

    @Test
    fun cardLinkOpensTheAccountInAFreshStart() {
        val main = login()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link(main)))
        assertEquals(AccountInfoActivity::class.java.name, main.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // With the cached card list emptied, the info screen has to load the account from the link
        // alone.
        AccountCardList.clear()
        val info = Robolectric.buildActivity(AccountInfoActivity::class.java, view).setup().get()
        settle { rows(info).childCount == 4 }
        assertEquals(info.getString(R.string.accountTitle, acc.number), info.supportActionBar!!.title)
        assertEquals(acc.number, info.findViewById<TextView>(R.id.listErrorText).text.toString())
        assertTrue(menu(info, R.id.menuUnlink).isVisible)
    }

    @Test
    fun accountInfoGoesBackWhenUnlinkedOrLoggedOut() {
        val main = login()
        val open = { id: Int -> Robolectric.buildActivity(AccountInfoActivity::class.java,
            Intent(main, AccountInfoActivity::class.java).putExtra("acc_id", id)).setup().get() }
        AccountCardList.clear()
        // Account 104 is not among olena's accounts, so the screen finishes and starts
        // LandeRenActivity.
        val unlinked = open(104)
        settle { unlinked.isFinishing }
        assertEquals(LandeRenActivity::class.java.name, started().component!!.className)
        // With the session cleared, the screen is already finishing right after setup, with no
        // settle in between.
        UserSession.clear()
        assertTrue(open(101).isFinishing)
        assertEquals(LandeRenActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun unlinkAsksThenRemovesTheCardOrShowsARefusal() {
        val main = login()
        val (req, info) = openInfo(main)
        // Removing 101 on the server side makes the first unlink attempt fail while the screen
        // stays open.
        olena.accounts.remove(101)
        unlink(info)
        assertEquals(info.getString(R.string.unlinkFailed), toast())
        assertFalse(info.isFinishing)
        olena.accounts.add(101)
        unlink(info)
        settle { info.isFinishing }
        assertEquals(info.getString(R.string.unlinkDone, acc.number), toast())
        // The info screen returns result code 1; once that result reaches the main screen, only
        // the card for 2004561 remains.
        assertEquals(1, shadowOf(info).resultCode)
        back(main, req, info)
        settle { cards(main).adapter!!.itemCount == 1 }
        assertEquals("2004561", texts(cards(main).getChildAt(0))[0])
    }

    @Test
    fun accountMenuStaysSingleWhenTheViewIsRebuilt() {
        val (_, info) = openInfo(login())
        // Rebuilding the fragment's view must not add its menu items a second time, so exactly six
        // items remain.
        Host.rebuildView(info.supportFragmentManager.fragments.first { it is com.landeren.www.card.AccountInfoFragment })
        settle()
        assertEquals(6, shadowOf(info).optionsMenu.size())
    }
}
