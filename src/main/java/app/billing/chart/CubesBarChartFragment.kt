/*
 * Draws a bar chart of monthly cubes for the chosen year and the fragment's serviceId, with a
 * second series for discounted cubes. loadData reads both monthly values from accountCard.billings
 * and turns them into bars at x 1–12. It hides the whole view when neither series exists. Bar
 * labels go through WholeNumberAxisFormatter. The marker re-reads the same month's values from
 * billings and shows only the non-zero rows under a month title.
 */
package app.billing.chart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.landeren.www.R
import ui.binding.BarChartCardBinding
import ui.binding.CardRowsBinding
import java.util.ArrayList
import kotlin.math.roundToInt

class CubesBarChartFragment : BaseChartFragment() {
    private var binding: BarChartCardBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BarChartCardBinding.inflate(
            inflater,
            container,
            false
        )

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun setupChart() {
        binding?.chart?.run {
            // Bars sit at x 1..12, so the bounds 0 and 13 leave one unit of margin on each side
            // and the January and December bars are not clipped.
            xAxis.axisMinimum = 0f
            xAxis.axisMaximum = 13f
            marker = CubesMarkerView(requireContext())
            setupMonthAxis(this)
        }
    }

    override fun loadData() {
        val valuesList = ArrayList<IBarDataSet>()

        // Without a chosen year no series is built, so the chart is cleared and hidden below.
        accountCard?.billings?.chosenYear?.let {
            val cubesValues = ArrayList<BarEntry>()
            val cubesDiscountValues = ArrayList<BarEntry>()
            // A series gets all 12 months when the year has any data. Months with no or a blank
            // value are drawn as 0.
            for (i in 1..12) {
                if (accountCard!!.billings!!.hasCubes(serviceId)) {
                    // Values are stored as strings. toFloatOrNull turns "12.5" into 12.5f and any
                    // text that is not a number into null, which becomes 0f.
                    cubesValues.add(BarEntry(i.toFloat(), accountCard!!.billings!!.getCubes(serviceId, i.toByte())?.toFloatOrNull() ?: 0f))
                }
                if (accountCard!!.billings!!.hasCubesDiscount(serviceId)) {
                    cubesDiscountValues.add(BarEntry(i.toFloat(), accountCard!!.billings!!.getCubesDiscount(serviceId, i.toByte())?.toFloatOrNull() ?: 0f))
                }
            }

            if (cubesValues.isNotEmpty()) {
                valuesList.add(
                    BarDataSet(
                        cubesValues,
                        resources.getString(R.string.cubes_title)
                    ).apply {
                        // Cubes labels reuse the bar color, while discount bars draw no value
                        // labels at all.
                        color = ContextCompat.getColor(requireContext(), R.color.chartAccent)
                        valueTextColor = color
                    }
                )
            }
            if (cubesDiscountValues.isNotEmpty()) {
                valuesList.add(
                    BarDataSet(
                        cubesDiscountValues,
                        resources.getString(R.string.cubes_discount_title)
                    ).apply {
                        color = ContextCompat.getColor(requireContext(), R.color.chartDiscount)
                        setDrawValues(false)
                    }
                )
            }
        }

        if (valuesList.isNotEmpty()) {
            for (v in valuesList) {
                v.run {
                    // Set on both series, though only the cubes series draws value labels.
                    valueFormatter = WholeNumberAxisFormatter()
                    valueTextSize = 14f
                }
            }
            binding?.chart?.run {
                data = BarData(valuesList)
                description = null
                invalidate()
                view?.visibility = View.VISIBLE
            }
        } else {
            // clear() drops data from an earlier load so stale bars are not left in the hidden
            // chart.
            binding?.chart?.clear()
            view?.visibility = View.GONE
        }
    }

    override fun getChart(): BarChart? {
        return binding?.chart
    }

    /**
     * Formats bar values: 0 gives an empty label, so empty months stay unlabeled. 42.0 gives "42",
     * and 12.5 gives "12.5" because its rounding to 13 does not equal the value.
     */
    class WholeNumberAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return if (value == 0f) {
                ""
            }
            else {
                val intValue = value.roundToInt()
                if (value == intValue.toFloat()) intValue.toString() else value.toString()
            }
        }
    }

    private inner class CubesMarkerView(context: Context) : BaseChartFragment.BaseMarkerView(
        context,
        R.layout.cubes_marker_view
    ) {
        private val binding: CardRowsBinding = CardRowsBinding.bind(getChildAt(0))

        /**
         * Uses the row visibility set by refreshContent: nothing is drawn when the month has
         * neither cubes nor discount.
         */
        override fun shouldDraw(): Boolean {
            return (binding.volumeMarkerCubeLayout.visibility == View.VISIBLE) or (binding.volumeMarkerDiscountLayout.visibility == View.VISIBLE)
        }

        override fun refreshContent(e: Entry, highlight: Highlight) {
            // The tapped bar's x (1..12) is turned back into a month number, and a missing value
            // reads as "0".
            val cubesStr = accountCard?.billings?.getCubes(serviceId, e.x.toInt().toByte())
                ?: "0"
            val cubesDiscountStr = accountCard?.billings?.getCubesDiscount(serviceId, e.x.toInt().toByte())
                ?: "0"

            // Cleared first so that a missing chosenYear does not leave the previous month's
            // title.
            binding.cubesMarkerTitle.text = null
            accountCard?.billings?.chosenYear?.let {
                binding.cubesMarkerTitle.text = BaseChartFragment.MarkerValueFormatter.format(e.x.toInt().toByte(), it)
            }
            // Only the exact string "0" hides a row, and a missing value counts as "0". Any other
            // text is shown as stored.
            if (cubesStr == "0") {
                binding.volumeMarkerCubeLayout.visibility = View.GONE
            }
            else {
                binding.cubesMarkerCubes.text = cubesStr
                binding.volumeMarkerCubeLayout.visibility = View.VISIBLE
            }
            if (cubesDiscountStr == "0") {
                binding.volumeMarkerDiscountLayout.visibility = View.GONE
            }
            else {
                binding.cubesMarkerDiscount.text = cubesDiscountStr
                binding.volumeMarkerDiscountLayout.visibility = View.VISIBLE
            }

            super.refreshContent(e, highlight)
        }
    }
}
