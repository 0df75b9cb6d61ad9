/*
 * Supplies the shared setup for this package's billing chart fragments. After the view is created
 * it calls the subclass's setupChart, then refreshData, which runs loadData. It offers a
 * month-axis formatter and common axis, legend and border styling, which setupMonthAxis applies
 * after turning off scaling. formatMonthYear formats through a single formatter and calendar held
 * in the companion, so every caller shares them. BaseMarkerView sits centred above the touched
 * point and skips drawing whenever a subclass's shouldDraw says there is nothing to show.
 */
package app.billing.chart

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.formatter.ValueFormatter
import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.landeren.www.R
import app.ui.AccountCardFragment
import com.landeren.www.AbonApplication
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.utils.MPPointF
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.roundToInt

abstract class BaseChartFragment : AccountCardFragment() {

    /**
     * Subclasses read this through getServiceId while loading, so a new value takes effect only on
     * the next loadData.
     */
    @JvmField protected var serviceId: Short = 1

    protected abstract fun setupChart()
    protected abstract fun loadData()
    protected abstract fun getChart(): BarLineChartBase<*>?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The chart must be configured before the first data load, because loadData relies on the
        // axis range and marker set up here.
        setupChart()
        refreshData()
    }

    open fun refreshData() {
        this.loadData()
    }

    /**
     * This returns null when no chart exists. Otherwise highlightValue(null) clears the current
     * selection and its marker.
     */
    fun clearChart(): Unit? = getChart()?.highlightValue(null)

    protected fun setupMonthAxis(chart: BarChart) {
        val xAxis = chart.getXAxis()
        // The label count comes from the axis range already set on the chart. With min 1 and max
        // 13 that gives (13 - 1) + 1 = 13, and forcing the count spaces the labels evenly across
        // the range.
        xAxis.setLabelCount((xAxis.getAxisMaximum() - xAxis.getAxisMinimum()).roundToInt() + 1, true)

        xAxis.setValueFormatter(object : ValueFormatter() {

            private val monthFormat = SimpleDateFormat("LLL", AbonApplication.getLocale())

            override fun getFormattedValue(value: Float): String {
                val month = value.roundToInt()
                // На узком графике подписываются только нечётные месяцы
                val canShowMonth =
                    if ((getChart()?.width
                            ?: 0) > 1200 || month % 2 == 1) true else false

                // A label is drawn only for a whole value in 1..12 that passes the width rule. For
                // example, 3.0 gives the short March name, while 3.5 or 13.0 gives an empty
                // string.
                return if (month.toFloat() == value && month in 1..12 && canShowMonth) {
                    Calendar.getInstance().let {
                        // Calendar months are zero-based, hence the minus one. Day 1 keeps the
                        // month from rolling over when the current day does not exist in the
                        // target month, and the year only matters for building the date.
                        it.set(2018, value.toInt() - 1, 1)
                        monthFormat.format(it.time).substring(0, 3)
                    }
                } else {
                    ""
                }
            }
        })
        // Zoom is turned off on both axes so the fixed month slots and their labels stay aligned.
        chart.setScaleXEnabled(false)
        chart.setScaleYEnabled(false)
        applyChartStyle(chart)
    }

    protected fun applyChartStyle(chart: BarLineChartBase<*>) {
        /// Цвет отображаемых раней и подписей осей графики
        val labelColor = ContextCompat.getColor(requireContext(), R.color.chart_label)

        with(chart.getXAxis()) {
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setGranularity(1f)
            setTextSize(14f)
            setTextColor(labelColor)
        }
        with(chart.getAxisLeft()) {
            setTextSize(14f)
            setTextColor(labelColor)
        }
        with(chart.getAxisRight()) {
            setDrawLabels(false)
            setDrawGridLines(false)
        }

        chart.setDescription(null)

        with(chart.getLegend()) {
            setTextSize(14f)
            setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER)
        }

        chart.setDrawBorders(true)

        /// Цвет рисунка и рамки сетки
        chart.setBorderColor(labelColor)
        chart.setGridBackgroundColor(labelColor)

        /// Цвет подписей в легенде
        chart.getLegend().setTextColor(labelColor)

        chart.setKeepPositionOnRotation(true)
        // The subclass sets the marker before this runs, and the safe call skips a chart that has
        // none.
        val markerView = chart.getMarker()
        (markerView as MarkerView?)?.setChartView(chart)
    }

    fun getServiceId() = serviceId

    /**
     * Only stores the service id. The chart keeps its old data until refreshData() runs again.
     */
    fun setServiceId(value: Short) {
        this.serviceId = value
    }

    companion object {
        /**
         * Both objects are shared by every call, and formatMonthYear changes the shared calendar
         * before formatting.
         */
        private val monthYearFormat: SimpleDateFormat = SimpleDateFormat("LLLL yyyy", AbonApplication.getLocale())
        private val calendar = Calendar.getInstance()
        fun formatMonthYear(month: Byte, year: Short): String {
            // Month is 1-based, so month 3 with year 2021 sets March 1, 2021, which is formatted
            // as the full stand-alone month name followed by the year.
            calendar.set(year.toInt(), month - 1, 1)
            return monthYearFormat.format(calendar.time)
        }


    }

    object MarkerValueFormatter {
        fun format(month: Byte, year: Short) = formatMonthYear(month, year)
    }

    /**
     * Subclasses override shouldDraw to suppress an empty marker.
     */
    protected abstract class BaseMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

        // Маркер рисуется, только если ему есть что показать
        open protected fun shouldDraw() = true

        override fun draw(canvas: Canvas?, posX: Float, posY: Float) {
            if (shouldDraw()) {
                super.draw(canvas, posX, posY)
            }
        }

        override fun getOffset(): MPPointF {
            // This shifts the marker left by half its width and up by its full height. A 200×100
            // marker therefore draws at (-100, -100) from the touch point, centred above it.
            return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
        }
    }
}
