/*
 * Robolectric tests of the billing screen: its service tabs, the year options menu, the volume,
 * charges and meter charts, and the billing table. Every expected value is worked out from the
 * StubServer store rows. open() starts the server, adds the account to the first user, signs in,
 * and runs an optional hook. It then builds BillingActivity from the intent the account screen
 * makes and waits until the card's billings have loaded. The helpers reach the screen's parts
 * through CardDetailFragment's child fragments, the options menu, the chart data sets and the
 * table's recycler views. tap() imitates a finger on a chart so that the marker texts can be read.
 * Because open() starts Host, there is no @Before, and tearDown stops it after each test.
 */
package com.landeren.www

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.billing.chart.*
import app.ui.AccountFragmentActivity
import card.BillingTableFragment
import com.evrencoskun.tableview.TableView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.*
import com.github.kittinunf.fuel.json.FuelJson
import com.google.android.material.tabs.TabLayout
import com.landeren.www.card.BillingActivity
import com.landeren.www.model.AccountCardList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Pay
import server.num
import server.StubServer
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Host.stop()

    /**
     * first throws if the store has no account with that id.
     */
    private fun acc(id: Int) = server.store.accounts.first { it.id == id }
    private fun card(id: Int) = AccountCardList.getCardById(id)!!
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * Locale.US keeps the decimal point whatever the default locale is: 12.5 becomes "12.50".
     */
    private fun f2(x: Double) = String.format(Locale.US, "%.2f", x)
    /**
     * idleFor also moves the looper clock forward 100 ms, so delayed tasks run as well as posted
     * ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Logs in and loads the cards as the main screen does, then starts the intent the account info screen builds. */
    private fun open(id: Int, before: () -> Unit = {}): BillingActivity {
        server = Host.start()
        // The account id is added only when it is missing, so a repeat call leaves no duplicate.
        server.store.users[0].accounts.let { if (id !in it) it += id }
        Host.signIn()
        // The hook runs after sign-in and before the activity is built, so changes it makes to the
        // store or to the card are in place for the first load.
        before()
        val intent = AccountFragmentActivity.accountFragmentIntent(id, BillingActivity::class.java, app)
        return Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get()
            .also { Host.waitFor { card(id).billings != null }; idle() }
    }

    /**
     * distinct keeps first-seen order, so the years follow the order of the store's rows.
     */
    private fun years(id: Int) = server.store.rows(acc(id)).map { it.ym.year }.distinct()
    private fun rows(id: Int, svc: Int, year: Int) = server.store.rows(acc(id)).filter { it.svc.id == svc && it.ym.year == year }
    /**
     * Takes the second-to-last year and selects it; the account needs at least two years of rows.
     */
    private fun prevYear(a: BillingActivity, id: Int) = years(id).let { it[it.size - 2] }.also { a.chooseYear(id, it) }

    private fun BillingActivity.detail() = supportFragmentManager.fragments.first { it is CardDetailFragment }
    /**
     * The reified type picks the child fragment by class; requireView throws if that fragment has
     * no view yet.
     */
    private inline fun <reified T : Fragment> BillingActivity.part() = detail().childFragmentManager.fragments.first { it is T }.requireView()
    private fun BillingActivity.tabs() = detail().requireView().findViewById<TabLayout>(R.id.tabLayout)
    private fun TabLayout.titles() = (0 until tabCount).map { getTabAt(it)!!.text.toString() }
    private fun BillingActivity.menu() = shadowOf(this).optionsMenu.let { m -> (0 until m.size()).map(m::getItem) }
    private fun BillingActivity.checked() = menu().filter { it.isChecked }.map { it.title.toString() }
    /**
     * Selects the menu item titled with the year through the options panel, as a tap on it would;
     * first throws if no such item exists.
     */
    private fun BillingActivity.pickYear(year: Int) = onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().first { it.title == "$year" })
    private fun BillingActivity.chooseYear(id: Int, year: Int) {
        pickYear(year)
        // The `!!` throws inside the wait if billings or the chosen year are still null.
        Host.waitFor { card(id).billings!!.chosenYear!!.toInt() == year }
        idle()
    }
    private fun bars(v: View, id: Int) = v.findViewById<BarChart>(id).data.dataSets.map { it as BarDataSet }
    /** Taps the chart over the entry's x as a finger would, and reads the texts that the marker then shows. */
    private fun tap(chart: BarLineChartBase<*>, e: Entry, vararg ids: Int): List<String> {
        // Maps the entry's x linearly onto the chart width: with an axis from 0 to 12 on a
        // 600-pixel chart, x = 3 gives 150 pixels. The touch goes at half the chart's height.
        val x = chart.xAxis.run { (e.x - axisMinimum) / (axisMaximum - axisMinimum) * chart.width }
        // A DOWN followed by an UP at the same point counts as a tap. It highlights the entry and
        // fills in the marker view.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, chart.height / 2f, 0)) }
        return ids.map { (chart.marker as View).findViewById<TextView>(it).text.toString() }
    }
    private fun table(a: BillingActivity) = find(a.part<BillingTableFragment>())!!
    /**
     * Searches depth-first and returns the first TableView found, or null.
     */
    private fun find(v: View): TableView? = v as? TableView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Collects TextView texts depth-first; a view that is neither a TextView nor a ViewGroup
     * throws a ClassCastException.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (0 until (v as ViewGroup).childCount).flatMap { texts(v.getChildAt(it)) }
    private fun headers(t: TableView, n: Int) = (0 until n).map { texts(t.columnHeaderRecyclerView.row(it))[0] }
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cubes_info_text).text.toString()

    @Test
    fun billingScreenFollowsTheServiceTabsAndTheYearMenu() {
        val a = open(101)
        val ys = years(101)
        assertEquals(acc(101).services.map { it.name }, a.tabs().titles())
        assertEquals(View.VISIBLE, a.tabs().visibility)
        // The menu lists years newest first, and only the latest one is checked on opening.
        assertEquals(ys.reversed().map { "$it" }, a.menu().map { it.title.toString() })
        assertEquals(listOf("${ys.last()}"), a.checked())

        a.tabs().getTabAt(1)!!.view.performClick()
        // Builds twelve monthly volumes with 0 for months that have no row: rows for months 1 and
        // 3 give [c1, 0, c3, 0, …].
        val cubes = { svc: Int, y: Int -> rows(101, svc, y).associate { it.ym.monthValue to it.cubes!!.toFloat() }.let { m -> (1..12).map { m[it] ?: 0f } } }
        assertEquals(cubes(2, ys.last()), bars(a.part<CubesBarChartFragment>(), R.id.cardBarChartView)[0].values.map { it.y })
        val paid = rows(101, 2, ys.last()).map { it.paid.toFloat() }
        // Only the months that have rows are compared; the chart may carry further entries after
        // them.
        assertEquals(paid, bars(a.part<BillingsFragment>(), R.id.barChartView)[0].values.map { it.y }.take(paid.size))

        val prev = prevYear(a, 101)
        assertEquals(listOf("$prev"), a.checked())
        // Changing the year sends the tabs back to the first service, whose twelve months fill the
        // table.
        assertEquals(0, a.tabs().selectedTabPosition)
        assertEquals(cubes(1, prev), bars(a.part<CubesBarChartFragment>(), R.id.cardBarChartView)[0].values.map { it.y })
        assertEquals(12, table(a).rowHeaderRecyclerView.adapter!!.itemCount)

        // Once the account no longer belongs to the user, the server refuses the reload. The toast
        // carries the server's message, and the chosen year stays unchanged.
        server.store.users[0].accounts.remove(101)
        a.pickYear(ys.last())
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not load billing: Особовий рахунок не знайдено", ShadowToast.getTextOfLatestToast())
        assertEquals(prev, card(101).billings!!.chosenYear!!.toInt())
    }

    @Test
    fun meterChartDrawsEachCounterWithItsExchangeFundReadings() {
        val a = open(101)
        val prev = prevYear(a, 101)
        val v = a.part<CounterLineChartFragment>()
        val counterTabs = v.findViewById<TabLayout>(R.id.lineChartTabs)
        // There is one tab per device, titled with its number.
        assertEquals(acc(101).devices.map { "Meter ${it.devNum}" }, counterTabs.titles())
        val chart = v.findViewById<LineChart>(R.id.lineChartView)
        val sets = { chart.data.dataSets.map { it as LineDataSet } }
        val readings = { i: Int, fund: Boolean -> acc(101).devices[i].readings.filter { it.date.year == prev && it.fund == fund }.map { it.value.toFloat() } }
        // The first device has no exchange-fund readings, so its chart holds a single set.
        assertEquals(listOf("Meter ХВ-0457812"), sets().map { it.label })
        assertEquals(readings(0, false), sets()[0].values.map { it.y })

        counterTabs.getTabAt(1)!!.view.performClick()
        // The second device adds a fund set, drawn in the secondary colour. Tapping its first
        // point shows the date as dd.MM.yyyy, the reason and the value.
        assertEquals(listOf("Meter ХВ-0457813", "Exchange fund meter"), sets().map { it.label })
        assertEquals(listOf(readings(1, false), readings(1, true)), sets().map { s -> s.values.map { it.y } })
        assertEquals(listOf(color(R.color.chartPrimary), color(R.color.chartSecondary)), sets().map { it.color })
        val fund = acc(101).devices[1].readings.first { it.fund }
        assertEquals(listOf(fund.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), fund.reason, "${fund.value}"),
            tap(chart, sets()[1].values[0], R.id.counterMarkerDate, R.id.counterMarkerReason, R.id.counterMarkerValue))
    }

    @Test
    fun volumeChartShowsMonthlyAndDiscountedCubes() {
        val a = open(102)
        val prev = prevYear(a, 102)
        val rs = rows(102, 1, prev)
        val v = a.part<CubesBarChartFragment>()
        val sets = bars(v, R.id.cardBarChartView)
        assertEquals(listOf("Volume, m³", "Discounted volume, m³"), sets.map { it.label })
        assertEquals(listOf(color(R.color.chartAccent), color(R.color.chartDiscount)), sets.map { it.color })
        assertEquals(rs.map { it.cubes!!.toFloat() }, sets[0].values.map { it.y })
        // The discounted volume is a quarter of the monthly volume: 8 m³ gives 2.0.
        assertEquals(rs.map { it.cubes!! * 0.25f }, sets[1].values.map { it.y })
        val march = rs[2].cubes!!
        // Index 2 is March; the marker shows the month title, the volume and the discounted
        // volume.
        assertEquals(listOf(BaseChartFragment.formatMonthYear(3, prev.toShort()), "$march", num(march * 0.25)),
            tap(v.findViewById(R.id.cardBarChartView), sets[0].values[2], R.id.cubesMarkerTitle, R.id.cubesMarkerCubes, R.id.cubesMarkerDiscount))
    }

    @Test
    fun chargesChartStacksDiscountSubsidyPaymentAndBilledRecalculation() {
        val a = open(102)
        val prev = prevYear(a, 102)
        val rs = rows(102, 1, prev)
        val v = a.part<BillingsFragment>()
        val sets = bars(v, R.id.barChartView)
        assertEquals(listOf(listOf("Discount", "Subsidy", "Payments"), listOf("Billed", "Recalculation")), sets.map { it.stackLabels.toList() })
        assertEquals(listOf(listOf(R.color.billing_discount, R.color.billing_subsidy, R.color.billing_payment).map(::color),
            listOf(R.color.billing_forecast, R.color.billing_recalc).map(::color)), sets.map { it.colors })
        // The first stack is discount, a fixed subsidy of 150 and the payment; the second is the
        // billed amount and the recalculation.
        assertEquals(rs.map { listOf(it.disc.toFloat(), 150f, it.paid.toFloat()) }, sets[0].values.map { (it as BarEntry).yVals.toList() })
        assertEquals(rs.map { listOf(it.bill.toFloat(), it.rec.toFloat()) }, sets[1].values.map { (it as BarEntry).yVals.toList() })
        val aug = rs[7]
        val chart = v.findViewById<BarChart>(R.id.barChartView)
        assertEquals(listOf(BaseChartFragment.formatMonthYear(8, prev.toShort()), f2(aug.bill), f2(aug.disc), f2(aug.paid), "150.00"),
            tap(chart, sets[1].values[7], R.id.billingMarkerTitle, R.id.billingMarkerBilling,
                R.id.billingMarkerDiscount, R.id.billingMarkerPayment, R.id.billingMarkerSubsidy))
        // August has no recalculation, so the marker hides the recalculation row.
        assertEquals(0.0, aug.rec, 0.0)
        assertEquals(View.GONE, (chart.marker as View).findViewById<View>(R.id.billingMarkerRecalcLayout).visibility)
    }

    @Test
    fun billingTableShowsMonthRowsDescriptionsAndPowerFactors() {
        val a = open(102)
        val prev = prevYear(a, 102)
        val t = table(a)
        // Service 1 shows all fourteen columns.
        assertEquals(listOf("Residents", "Opening balance", "Previous reading", "Current reading", "Consumption", "m³", "m³ discounted",
            "Billed", "Discount", "Recalculation", "Total billed", "Paid", "Subsidy", "Closing balance"), headers(t, 14))
        val jan = rows(102, 1, prev)[0]
        // The opening balance is the previous month's closing balance, so the store also needs a
        // row for the December before the chosen year.
        val before = server.store.rows(acc(102)).first { it.svc.id == 1 && it.ym == jan.ym.minusMonths(1) }
        val vol = server.store.vols(acc(102), jan.ym)[0]
        // Consumption is the current reading minus the old one. Total billed is bill - discount +
        // recalculation, so 100, 20 and 5 give "85.00".
        assertEquals(listOf("3", f2(before.saldo), "${vol.old}", "${vol.cur}", "${vol.cur - vol.old}", "${jan.cubes}", num(jan.cubes!! * 0.25),
            f2(jan.bill), f2(jan.disc), f2(jan.rec), f2(jan.bill - jan.disc + jan.rec), f2(jan.paid), "150.00", f2(jan.saldo)),
            texts(t.cellRecyclerView.row(0)))
        // Each header stands over its own column and each month beside its own row, as wide and as tall.
        val at = { v: View -> IntArray(2).also(v::getLocationInWindow).toList() }
        (0 until 14).map { t.columnHeaderRecyclerView.row(it) to (t.cellRecyclerView.row(11) as ViewGroup).getChildAt(it) }
            .forEach { (h, c) -> assertEquals(listOf(at(h)[0], h.width), listOf(at(c)[0], c.width)) }
        (0 until 12).map { t.rowHeaderRecyclerView.row(it) to t.cellRecyclerView.row(it) }
            .forEach { (h, c) -> assertEquals(listOf(at(h)[1], h.height), listOf(at(c)[1], c.height)) }

        // Tapping a month header opens a dialog whose text ends its calculation with the billed
        // sum in hryvnias.
        t.rowHeaderRecyclerView.row(0).performClick()
        idle()
        assertTrue(dialogText(), dialogText().contains("= ${f2(jan.bill)} грн"))
        val shown = ShadowDialog.getLatestDialog()
        (t.cellRecyclerView.row(0) as ViewGroup).getChildAt(5).performClick()
        // Cell 5 is the m³ column; its dialog is new and starts with the month, the year and the
        // volume.
        Host.waitFor { ShadowDialog.getLatestDialog() !== shown }
        assertTrue(dialogText(), dialogText().startsWith("%02d.%d\nОбсяг: %d кВт·год".format(1, prev, jan.cubes)))

        // The second service hides the volume chart and cuts the table to five columns.
        a.tabs().getTabAt(1)!!.view.performClick()
        idle()
        assertEquals(View.GONE, a.part<CubesBarChartFragment>().visibility)
        assertEquals(listOf("Residents", "Opening balance", "Billed", "Paid", "Closing balance"), headers(table(a), 5))
    }

    @Test
    fun singleServiceAccountHidesTheTabsAndShowsTheLiveSaldoInTheOperatingMonth() {
        // The hook adds a payment dated today before loading. The last table row must then show
        // the card's live balance rather than a stored closing balance.
        val a = open(104) { acc(104).pays += Pay(LocalDate.now(), 1, 100.0) }
        assertEquals(View.GONE, a.tabs().visibility)
        val cells = table(a).cellRecyclerView
        assertEquals(f2(card(104).accountData!!.saldo!!), texts(cells.row(cells.adapter!!.itemCount - 1)).last())
    }

    @Test
    fun yearMenuStaysSingleWhenTheViewIsRebuilt() {
        val a = open(101)
        // Rebuilding the detail view must not add the years to the menu a second time.
        Host.rebuildView(a.detail())
        idle()
        assertEquals(years(101).size, a.menu().size)
    }

    @Test
    fun blankBillingMonthCountsAsZero() {
        // Month 1 is blank and month 2 has values in every section. The blanks must become 0 in
        // both charts, while totalBilled gives null for month 1 and 100 + 10.5 = 110.5 for month
        // 2.
        val json = """{"chosenYear": 2024, "services": {"Вода": 1}, "payment": {"payment": {"1": {"2024": {"1": "", "2": "50"}}}},
            "billing": {"sumRecalc": {"1": {"2024": {"1": "", "2": "10.5"}}}, "cube": {"1": {"2024": {"1": "", "2": "3"}}},
            "sumBill": {"1": {"Water": {"2024": {"1": "", "2": "100"}}}}, "sumBillDiscount": {}}}"""
        // The billings are replaced before the activity is built, so the screen is drawn from this
        // JSON.
        val a = open(101) { card(101).billings = com.landeren.www.model.Billings.fromJson(FuelJson(json)) }
        val b = card(101).billings!!
        assertTrue(b.hasRecalc(1))
        assertEquals(listOf(null, "110.5"), listOf(b.totalBilled(1, 1), b.totalBilled(1, 2)))
        assertEquals(listOf(0f, 50f), bars(a.part<BillingsFragment>(), R.id.barChartView)[0].values.take(2).map { it.y })
        assertEquals(listOf(0f, 3f), bars(a.part<CubesBarChartFragment>(), R.id.cardBarChartView)[0].values.take(2).map { it.y })
        // Only the two months present in the JSON make table rows.
        assertEquals(2, table(a).rowHeaderRecyclerView.adapter!!.itemCount)
    }
}
