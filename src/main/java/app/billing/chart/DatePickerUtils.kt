/*
 * Extension functions that convert between a DatePicker's selected day and a Date.
 */
package app.billing.chart

import android.widget.DatePicker
import java.util.Calendar
import java.util.Date

fun DatePicker.toDate(): Date {
    // Only year, month and day are set, so the current time of day is kept.
    val calendar = Calendar.getInstance()
    calendar.set(
        year,
        month,
        dayOfMonth
    )
    return calendar.time
}

fun DatePicker.setDate(date: Date?) {
    val calendar = Calendar.getInstance()
    // A null date leaves the picker unchanged.
    date?.let {
        calendar.time = it
        updateDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }
}
