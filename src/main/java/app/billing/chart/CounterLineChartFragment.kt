/*
 * Draws a line chart of counter readings across the chosen billing year, padded by about half a
 * month on each side, with one tab per counter when there is more than one. refreshData fixes the
 * padded range before handing off to the base class; loadData rebuilds the tabs and then calls
 * updateChart, which plots the selected counter's readings as millisecond offsets from the range
 * start. The updating flag keeps the tab listener from redrawing while tabs are being rebuilt.
 * Readings are split into an ordinary series and an exchange-fund series. Point labels appear only
 * on readings dated on the first of a month, and the marker shows a tapped reading's reason, date
 * and value.
 */
package app.billing.chart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.landeren.www.AbonApplication
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.BillingCounterListData
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.tabs.TabLayout
import com.landeren.www.R
import ui.binding.LineChartTabsBinding
import ui.binding.ThreeTextCardBinding
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class CounterLineChartFragment : BaseChartFragment() {
    /**
     * Bounds of the plotted range in epoch milliseconds, copied in refreshData. The axis labels
     * and every entry's x value are measured from startMillis, so both bounds must be set before
     * updateChart runs.
     */
    private var startMillis: Long = 0
    private var endMillis: Long = 0
    /**
     * Tab index restored from saved state. loadData applies it once, when the tab bar is shown,
     * and then resets it to 0, so later reloads start on the first counter.
     */
    private var currentTab: Int = 0
    /**
     * True while loadData removes and re-adds tabs, so the selection events those calls can fire
     * do not run updateChart on a half-built tab list.
     */
    private var updating = false
    private var binding: LineChartTabsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LineChartTabsBinding.inflate(inflater, container, false)

        // Only a bundle that holds the key overrides currentTab, and onSaveInstanceState writes
        // the key only when the tab bar was visible.
        savedInstanceState?.takeIf { it.containsKey(KEY_CURRENT_TAB) }?.let {
            currentTab = it.getInt(KEY_CURRENT_TAB)
        }

        binding!!.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (!updating) {
                    updateChart()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A hidden fragment or a single-counter chart (tab bar GONE) saves nothing, which leaves
        // currentTab at 0 after a restore.
        if (view?.visibility == View.VISIBLE) {
            binding?.tabLayout?.let {
                if (it.visibility == View.VISIBLE) {
                    outState.putInt(KEY_CURRENT_TAB, binding!!.tabLayout.selectedTabPosition)
                }
            }
        }
    }

    /**
     * The range bounds are read from the current accountCard and stored here before the base class
     * continues.
     */
    override fun refreshData() {
        startMillis = rangeStartMillis
        endMillis = rangeEndMillis
        super.refreshData()
    }

    override fun setupChart() {
        binding?.chart?.run {
            val axis = xAxis
            axis.valueFormatter = object : ValueFormatter() {
                private val format = SimpleDateFormat("dd.MM", AbonApplication.locale)

                override fun getFormattedValue(value: Float): String {
                    val time = startMillis + value.toLong()
                    // The padded range edges get no label, since they fall mid-December and
                    // mid-January outside the chosen year. The float offsets are only matched to
                    // them within a minute.
                    return if (abs(time - startMillis) < 60000 || abs(time - endMillis) < 60000) "" else format.format(Date(time))
                }
            }
            // With force set to true, exactly 7 labels are spread evenly from axisMinimum 0 to
            // axisMaximum. The first and last labels therefore land on the range edges, which the
            // formatter above blanks.
            axis.setLabelCount(7, true)

            marker = CounterMarkerView(requireContext())
            applyChartStyle(this)
        }
    }

    override fun loadData() {
        binding?.tabLayout?.run {
            updating = true
            // Tabs are rebuilt from scratch on each load, one per counter in list order, so a
            // tab's position is the index updateChart uses into counters.
            removeAllTabs()
            visibility = View.GONE
            accountCard?.billings?.counter?.counters?.forEach {
                addTab(newTab().apply {
                    text = this@CounterLineChartFragment.resources.getString(R.string.counter_title, it.devNum)
                })
            }
            // With 0 or 1 counter the tab bar stays hidden and currentTab is kept as it is.
            takeIf { tabCount > 1 }?.apply {
                visibility = View.VISIBLE
                // A saved index past the new tab count is ignored and the default selection stays.
                // For example, tab 3 saved with only 2 counters now.
                if (tabCount > currentTab) {
                    selectTab(getTabAt(currentTab))
                }
                currentTab = 0
            }
        }

        // Cleared only after the tabs settle, and then a single explicit redraw takes the place of
        // the ones suppressed above.
        updating = false
        updateChart()
    }

    override fun getChart(): LineChart? {
        return binding?.chart
    }

    /**
     * Starts on 15 December of the year before chosenYear and keeps the current time of day, since
     * only the date fields are set. It is 0 when no year is chosen.
     */
    private val rangeStartMillis: Long
        get() = accountCard?.billings?.chosenYear?.let {
            Calendar.getInstance().apply {
                set(it - 1, Calendar.DECEMBER, 15)
            }.time.time
        } ?: 0

    /**
     * Ends on 15 January after the chosen year. For a non-leap year the axis spans 17+365+14 = 396
     * days, so axisMaximum is about 396 × 86,400,000 ≈ 3.42e10 ms.
     */
    private val rangeEndMillis: Long
        get() = accountCard?.billings?.chosenYear?.let {
            Calendar.getInstance().apply {
                set(it + 1, Calendar.JANUARY, 15)
            }.time.time
        } ?: 0

    private fun updateChart() {
        val valuesPairList = ArrayList<Pair<String, List<Entry>>>()

        (binding?.tabLayout?.tabCount ?: 0)
            .takeIf { it > 0 }
            ?.let {
                // selectedTabPosition indexes counters directly, relying on loadData having
                // created one tab per counter in the same order. A null counter list ends the
                // block, so the chart is hidden below.
                val counter = accountCard?.billings?.counter?.counters?.get(
                    binding!!.tabLayout.selectedTabPosition
                ) ?: return@let

                val valuesList = ArrayList<Entry>()
                val valuesFundList = ArrayList<Entry>()
                // Each reading becomes one entry. For example, a reading 76 days after startMillis
                // gets x = 76 × 86,400,000 = 6.5664e9 as a Float. The reading itself rides along
                // in data for the marker and the point labels.
                counter.data?.forEach {
                    // X is the reading date in milliseconds relative to the start of the displayed range
                    val value = Entry(
                        ((AccountCardList.str2date(it.onDate)?.time ?: 0L) - startMillis).toFloat(),
                        it.counter.toFloat()
                    )
                    value.data = it
                    // Readings flagged with exchangeFund == 1 go to their own series, so one
                    // counter can yield up to two lines.
                    if (it.exchangeFund == 1.toByte()) {
                        valuesFundList.add(value)
                    } else {
                        valuesList.add(value)
                    }
                }

                // Empty groups are dropped. The ordinary series, when present, is index 0 below
                // and gets the primary color; a fund-only counter draws its fund line in the
                // primary color.
                if (valuesList.isNotEmpty()) {
                    valuesPairList.add(Pair(
                        resources.getString(R.string.counter_title, counter.devNum),
                        valuesList
                    ))
                }
                if (valuesFundList.isNotEmpty()) {
                    valuesPairList.add(Pair(
                        resources.getString(R.string.exchange_fund_title),
                        valuesFundList
                    ))
                }
            }

        if (valuesPairList.isNotEmpty()) {
            binding?.chart?.xAxis?.run {
                // Fixed axis bounds keep the whole padded year visible wherever the readings fall.
                axisMinimum = 0f
                axisMaximum = (endMillis - startMillis).toFloat()
            }

            val dataSets = ArrayList<ILineDataSet>()
            valuesPairList.forEachIndexed { index, valuePair ->
                val dataSet = LineDataSet(valuePair.second, valuePair.first)
                dataSet.color = if (index == 0) ContextCompat.getColor(requireContext(), R.color.chartPrimary)
                else ContextCompat.getColor(requireContext(), R.color.chartSecondary)
                dataSet.lineWidth = 3f
                dataSet.circleRadius = 4f
                dataSet.setDrawCircles(false)
                dataSet.valueTextColor = ContextCompat.getColor(requireContext(), R.color.chartAccent)
                // Circles take the same single color as the line.
                dataSet.setCircleColors(*dataSet.colors.toIntArray())
                dataSet.valueTextSize = 14f
                dataSet.valueFormatter = MonthStartValueFormatter()
                dataSets.add(dataSet)
            }

            binding?.chart?.run {
                data = LineData(dataSets)
                description = null
                invalidate()
            }
            // The whole fragment view is hidden when the selected counter has no readings or there
            // are no counters.
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.GONE
        }
    }

    /**
     * Labels a point with its reading truncated to an integer only when the reading is dated on
     * the 1st of a month. For example, 1234.7 on the 1st gives "1234", and any other day gives "".
     * An entry without BillingCounterListData also gets an empty label.
     */
    private class MonthStartValueFormatter : ValueFormatter() {
        override fun getPointLabel(entry: Entry?): String? {
            return (entry?.data as? BillingCounterListData)?.let {
                val calendar = Calendar.getInstance()
                val date = AccountCardList.str2date(it.onDate)
                if (date != null) {
                    calendar.time = date
                }

                if (calendar[Calendar.DAY_OF_MONTH] == 1) {
                    entry!!.y.toInt().toString()
                } else {
                    ""
                }
            } ?: ""
        }
    }

    /**
     * Marker content comes entirely from the reading stored in the entry's data, which updateChart
     * sets on every entry. The value is shown truncated to an integer.
     */
    private class CounterMarkerView(context: Context) : BaseChartFragment.BaseMarkerView(
        context,
        R.layout.counter_marker_view
    ) {

        private val binding: ThreeTextCardBinding = ThreeTextCardBinding.bind(getChildAt(0))

        override fun refreshContent(e: Entry, highlight: Highlight) {
            (e.data as BillingCounterListData).run {
                binding.counterMarkerReason.text = reason
                binding.counterMarkerDate.text = onDate
                binding.counterMarkerValue.text = counter.toInt().toString()
            }

            super.refreshContent(e, highlight)
        }
    }

    companion object {
        private const val KEY_CURRENT_TAB = "current_tab"
    }
}
