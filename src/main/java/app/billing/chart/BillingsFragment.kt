/*
 * Draws a twelve-month bar chart for the chosen year from the account card's billings for the
 * current service id. loadData builds up to two stacked data sets: actual amounts (discount,
 * subsidy, payment) and a forecast (billing plus recalculation). It gives both the same value
 * formatting, groups them side by side when both exist, and hides the fragment's view when neither
 * is built. The view binding lives only between onCreateView and onDestroyView, so getChart
 * returns null outside that span. The marker re-reads the touched month's amounts from billings
 * and shows only the non-zero ones.
 */
package app.billing.chart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.landeren.www.R
import com.landeren.www.model.formatAsFloat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import kotlin.math.roundToInt
import ui.binding.BarChartBinding
import ui.binding.InfoCardBinding

class BillingsFragment : BaseChartFragment() {

    /**
     * This stays null outside the view lifecycle, which is why loadData reaches the chart only
     * through safe calls.
     */
    private var binding: BarChartBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BarChartBinding.inflate(inflater, container, false)
        return binding!!.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the binding cleared, getChart returns null, so clearChart does nothing once the
        // view is gone.
        binding = null
    }

    override fun loadData() {
        // refreshData may run when no view exists, and requireView further down would throw in
        // that case.
        if (this.view == null) {
            return
        }
        val dataSets = mutableListOf<IBarDataSet>()

        // When billings or chosenYear is null, no data set is built and the view is hidden below.
        getAccountCard()?.billings?.chosenYear?.let {
            val values = mutableListOf<BarEntry>()
            val colors = mutableListOf<Int>()
            val labels = mutableListOf<String>()
            val billings = getAccountCard()!!.billings!!

            // добавляем оплату за месяц, скидку и субсидию
            with(billings) {
                // These flags decide whether the stack gets a discount or subsidy segment at all.
                // If only subsidy is present, colors become [subsidy, payment] and every monthly
                // entry has exactly those two values.
                val hasDiscount = this.hasDiscount(getServiceId())
                val hasSubsidy = this.hasSubsidy(getServiceId())

                if (hasDiscount) {
                    colors.add(ContextCompat.getColor(requireContext(), R.color.billing_discount))
                    labels.add(resources.getString(R.string.legend_billings_discount))
                }
                if (hasSubsidy) {
                    colors.add(ContextCompat.getColor(requireContext(), R.color.billing_subsidy))
                    labels.add(resources.getString(R.string.legend_billings_subsidy))
                }
                colors.add(ContextCompat.getColor(requireContext(), R.color.billing_payment))
                labels.add(resources.getString(R.string.legend_billings_payments))

                // Stack order is discount, subsidy, payment, which must match the color and label
                // order above. A missing or blank month value counts as 0.
                for (month in 1..12) {
                    val discount = this.getDiscount(getServiceId(), month.toByte())?.toFloat() ?: 0.0f
                    val payment = this.getPayment(getServiceId(), month.toByte())?.toFloatOrNull() ?: 0.0f
                    val subsidy = getSubsidy(getServiceId(), month.toByte())?.toFloatOrNull() ?: 0.0f

                    val data = mutableListOf<Float>()
                    if (hasDiscount) data.add(discount)
                    if (hasSubsidy) data.add(subsidy)
                    data.add(payment)

                    // The x value is the month number 1..12, matching the axis range set in
                    // setupChart.
                    values.add(BarEntry(month.toFloat(), data.toFloatArray()))
                }
            }

            if (values.isNotEmpty()) {
                // A single segment names the set and gives it one legend entry. With several
                // segments the set label is null and the legend takes its entries from the stack
                // labels instead.
                val dataSet = if (labels.size == 1) BarDataSet(values, labels[0]) else BarDataSet(values, null)
                dataSet.setColors(colors)
                // Value text in each segment uses that segment's own color.
                dataSet.setValueTextColors(dataSet.getColors())
                if (labels.size > 1) {
                    dataSet.setStackLabels(labels.toTypedArray())
                }
                dataSets.add(dataSet)
            }

            val forecastValues = mutableListOf<BarEntry>()
            val forecastLabels = mutableListOf<String>()
            val forecastColors = mutableListOf<Int>()

            with(billings) {
                // Recalculation gets its own stack segment only when the flag is set, and the
                // labels and colors below follow the same order.
                val hasRecalc = this.hasRecalc(getServiceId())

                //// Добавляем прогноз + перерасчет
                forecastLabels.add(resources.getString(R.string.legend_billings_forecast))
                forecastColors.add(ContextCompat.getColor(requireContext(), R.color.billing_forecast))

                if (hasRecalc) {
                    forecastLabels.add(resources.getString(R.string.legend_billings_recalc))
                    forecastColors.add(ContextCompat.getColor(requireContext(), R.color.billing_recalc))
                }

                for (month in 1..12) {
                    val billing = getBilling(getServiceId(), month.toByte())?.toFloat() ?: 0.0f
                    val recalc = getRecalc(getServiceId(), month.toByte())?.toFloatOrNull() ?: 0.0f

                    // Billing is always the first segment. For example, billing "120" with recalc
                    // "-15" gives the entry [120, -15] when hasRecalc is true.
                    val data = arrayListOf(billing)
                    if (hasRecalc) data.add(recalc)

                    forecastValues.add(BarEntry(month.toFloat(), data.toFloatArray()))
                }
            }

            if (forecastValues.isNotEmpty()) {
                val dataSet = if (forecastLabels.size == 1) BarDataSet(forecastValues, forecastLabels[0]) else BarDataSet(forecastValues, null)
                /// Подписи частей стека
                if (forecastLabels.size > 1) {
                    dataSet.setStackLabels(forecastLabels.toTypedArray())
                }
                dataSet.setColors(forecastColors)
                dataSet.setValueTextColors(dataSet.getColors())
                dataSets.add(dataSet)
            }
        }

        if (dataSets.isNotEmpty()) {
            // Starts high so the smallest getYMin() among the sets replaces it. The result becomes the
            // left axis minimum.
            var minimum = 999999F
            for (dataSet in dataSets) {
                // Drawing values is turned off next, so this formatter only takes effect if value
                // labels are turned on again.
                dataSet.setValueFormatter(IntegerValueFormatter())
                dataSet.setValueTextSize(14f)
                dataSet.setDrawValues(false)
                // The smallest getYMin across both sets becomes the left-axis minimum, so a month
                // with a negative stack value stays inside the plot.
                if (dataSet.getYMin() < minimum) {
                    minimum = dataSet.getYMin()
                }
            }

            val data = BarData(dataSets)
            binding?.chart?.setData(data)

            // Grouping needs the data already set and applies only when two sets exist. The group
            // width is 2 × (0.4 + 0.05) + 0.1 = 1.0, so each month's pair fills exactly one slot
            // starting at its x value.
            if (dataSets.size > 1) {
                data.setBarWidth(0.4f)
                binding?.chart?.groupBars(1f, 0.1f, 0.05f)
            }

            binding?.chart?.let {
                /// Минимальное значение оси Y
                it.getAxisLeft().setAxisMinimum(minimum)

                /// Сброс подсвеченного значения
                it.highlightValue(null)
                it.invalidate()
            }

            // The whole fragment view is shown only when at least one set was built.
            this.requireView().visibility = View.VISIBLE
        } else {
            this.requireView().visibility = View.GONE
        }
    }

    override fun getChart(): BarChart? {
        return binding?.chart
    }

    override fun setupChart() {
        binding?.chart?.let { chart ->
            chart.getXAxis().setAxisMinimum(1f)
            chart.getXAxis().setAxisMaximum(13f)
            chart.getXAxis().setCenterAxisLabels(true)
            // A tap selects the whole stacked bar rather than one segment, so the marker describes
            // the entire month.
            chart.setHighlightFullBarEnabled(true)

            // The marker must exist before setupMonthAxis, whose styling step links the marker to
            // this chart.
            chart.setMarker(BillingMarkerView(requireContext()))
            setupMonthAxis(chart)
        }
    }

    /**
     * Zero becomes an empty string and a whole number loses its fraction. For example, 0 gives "",
     * 5.0 gives "5" and 5.25 gives "5.25".
     */
    private class IntegerValueFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return if (value == 0.0f) {
                ""
            } else if (value == value.roundToInt().toFloat()) {
                value.roundToInt().toString()
            } else {
                value.toString()
            }
        }
    }

    private inner class BillingMarkerView(context: Context) : BaseMarkerView(context, R.layout.billing_marker) {

        /**
         * This binds the info card, which is the first child of the marker layout.
         */
        private val binding: InfoCardBinding = InfoCardBinding.bind(getChildAt(0))

        override fun refreshContent(e: Entry, highlight: Highlight) {
            // Clearing the title first prevents a stale title when chosenYear is null.
            binding.billingMarkerTitle.setText(null)

            // The month is the entry's getX() truncated to Int. An absent amount becomes "0", which
            // hides its row below.
            val subsidy = e.getX().toInt().let {
                getAccountCard()?.billings?.getSubsidy(getServiceId(), it.toByte())
            } ?: "0"

            val rate = e.getX().toInt().let {
                getAccountCard()?.billings?.getDiscount(getServiceId(), it.toByte())
            } ?: "0"

            val payment = e.getX().toInt().let {
                getAccountCard()?.billings?.getPayment(getServiceId(), it.toByte())
            } ?: "0"

            val billing = e.getX().toInt().let {
                getAccountCard()?.billings?.getBilling(getServiceId(), it.toByte())
            } ?: "0"

            val billingRecalc = e.getX().toInt().let {
                getAccountCard()?.billings?.getRecalc(getServiceId(), it.toByte())
            } ?: "0"

            getAccountCard()?.billings?.chosenYear?.let {
                // The title uses the entry's month with the chosen year, for example month 3 and
                // year 2021.
                binding.billingMarkerTitle.setText(BaseChartFragment.formatMonthYear(e.getX().toInt().toByte(), it))
            }

            // Each row hides when its string is exactly "0", which includes amounts that are
            // absent. Otherwise the row shows the amount formatted to two decimals.
            if (rate == "0") binding.billingMarkerDiscountLayout.visibility = View.GONE else {
                binding.billingMarkerDiscount.setText(rate.formatAsFloat(2))
                binding.billingMarkerDiscountLayout.visibility = View.VISIBLE
            }

            if (payment == "0") binding.billingMarkerPaymentLayout.visibility = View.GONE else {
                binding.billingMarkerPayment.setText(payment.formatAsFloat(2))
                binding.billingMarkerPaymentLayout.visibility = View.VISIBLE
            }

            if (subsidy == "0") binding.billingMarkerSubsidyLayout.visibility = View.GONE else {
                binding.billingMarkerSubsidy.setText(subsidy.formatAsFloat(2))
                binding.billingMarkerSubsidyLayout.visibility = View.VISIBLE
            }

            if (billing == "0") binding.billingMarkerBillingLayout.visibility = View.GONE else {
                binding.billingMarkerBilling.setText(billing.formatAsFloat(2))
                binding.billingMarkerBillingLayout.visibility = View.VISIBLE
            }

            if (billingRecalc == "0") binding.billingMarkerRecalcLayout.visibility = View.GONE else {
                binding.billingMarkerRecalc.setText(billingRecalc.formatAsFloat(2))
                binding.billingMarkerRecalcLayout.visibility = View.VISIBLE
            }
            // The parent call comes last so the marker is measured with the updated rows before it
            // is drawn.
            super.refreshContent(e, highlight)
        }

        /**
         * The chart refreshes the content before drawing, so this reflects the current month. A
         * month where every amount is "0" therefore draws no marker.
         */
        override fun shouldDraw(): Boolean {
            return binding.billingMarkerBillingLayout.visibility == View.VISIBLE ||
                binding.billingMarkerSubsidyLayout.visibility == View.VISIBLE ||
                binding.billingMarkerPaymentLayout.visibility == View.VISIBLE ||
                binding.billingMarkerDiscountLayout.visibility == View.VISIBLE ||
                binding.billingMarkerRecalcLayout.visibility == View.VISIBLE
        }

    }
}
