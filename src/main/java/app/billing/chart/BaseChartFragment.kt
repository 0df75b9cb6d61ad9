package app.billing.chart

import W0.g_2
import Y0.e_2
import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.landeren.www.R
import app.ui.AccountCardFragment
import com.landeren.www.AbonApplication
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.a_2
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.roundToInt

abstract class BaseChartFragment : AccountCardFragment() {

    private var year: Short = 1

    protected abstract fun setupChart()
    protected abstract fun loadData()
    protected abstract fun getChart(): a_2<*>?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupChart()
        refreshData()
    }

    open fun refreshData() {
        this.loadData()
    }

    fun clearChart(): Unit? = getChart()?.n(null)

    protected fun setupMonthAxis(chart: BarChart) {
        val xAxis = chart.getXAxis()
        // The count is the rounded difference of the two values plus one; for example, 12 - 1
        // gives 11 + 1 = 12.
        xAxis.M((xAxis.m() - xAxis.n()).roundToInt() + 1, true)

        xAxis.P(object : e_2() {

            private val monthFormat = SimpleDateFormat("LLL", AbonApplication.getLocale())

            // Only whole values from 1 to 12 get a label; any fraction or out-of-range value gets
            // an empty string.
            override fun d(value: Float): String {
                val month = value.roundToInt()
                // На узком графике подписываются только нечётные месяцы
                val canShowMonth =
                    if ((getChart()?.width
                            ?: 0) > 1200 || month % 2 == 1) true else false

                return if (month.toFloat() == value && month in 1..12 && canShowMonth) {
                    Calendar.getInstance().let {
                        // Day 1 is set explicitly so the month cannot roll over into the next one.
                        // The fixed year only feeds the month name.
                        it.set(2018, value.toInt() - 1, 1)
                        // Cut to the first three characters of the standalone month abbreviation.
                        monthFormat.format(it.time).substring(0, 3)
                    }
                } else {
                    ""
                }
            }
        })
        chart.setScaleXEnabled(false)
        chart.setScaleXEnabled(false)
        applyChartStyle(chart)
    }

    protected fun applyChartStyle(chart: a_2<*>) {
        /// Цвет отображаемых раней и подписей осей графики
        val labelColor = ContextCompat.getColor(requireContext(), R.color.chart_label)

        with(chart.getXAxis()) {
            T(W0.h_2.a_2.BOTTOM)
            K(1f)
            h(14f)
            g(labelColor)
        }
        with(chart.getAxisLeft()) {
            h(14f)
            g(labelColor)
        }
        with(chart.getAxisRight()) {
            J(false)
            I(false)
        }

        chart.setDescription(null)

        with(chart.getLegend()) {
            h(14f)
            G(W0.e_2.d_2.CENTER)
        }

        chart.setDrawBorders(true)

        /// Цвет рисунка и рамки сетки
        chart.setBorderColor(labelColor)
        chart.setGridBackgroundColor(labelColor)

        /// Цвет подписей в легенде
        chart.getLegend().g(labelColor)

        chart.setKeepPositionOnRotation(true)
        // The nullable cast skips a chart with no marker, and the marker is linked back to this
        // chart.
        val markerView = chart.getMarker()
        (markerView as g_2?)?.setChartView(chart)
    }

    fun getYear() = year

    /**
     * Only stores the year. The chart keeps its old data until refreshData() runs again.
     */
    fun setYear(value: Short) {
        this.year = value
    }

    companion object {
        private val monthYearFormat: SimpleDateFormat = SimpleDateFormat("LLLL yyyy", AbonApplication.getLocale())
        private val calendar = Calendar.getInstance()
        /**
         * month is 1-based and Calendar months are 0-based, so month 3 becomes index 2. The
         * Calendar and format are shared by every call.
         */
        fun formatMonthYear(month: Byte, year: Short): String {
            calendar.set(year.toInt(), month - 1, 1)
            return monthYearFormat.format(calendar.time)
        }


    }

    protected abstract class BaseMarkerView(context: Context, layoutResource: Int) : g_2(context, layoutResource) {

        // Маркер рисуется, только если ему есть что показать
        open protected fun shouldDraw() = true

        /**
         * shouldDraw() is checked on every call, so a subclass can hide the marker for each entry.
         */
        override fun a(canvas: Canvas?, posX: Float, posY: Float) {
            if (shouldDraw()) {
                super.a(canvas, posX, posY)
            }
        }

        override fun getOffset(): f1.c_2 {
            // The offset is built from the marker's own size: width 200 and height 80 give (-100,
            // -80).
            return f1.c_2((-(width / 2)).toFloat(), (-height).toFloat())
        }
    }
}
