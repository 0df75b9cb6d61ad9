/*
 * Binds one device's meter data into a card view and shows the consumption since the last reading.
 * bind fills the fixed fields. bindDetails then works out the difference label and hides the edit
 * button when the counter is blocked or the device's date window is inverted, showing a matching
 * label instead. The edit button passes the bound device to the listener, and calculateDiff treats
 * a counter that passes its top value as having rolled over.
 */
package app.billing.chart

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.CardEntry
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.Device
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.binding.CardDetailsBinding
import com.landeren.www.R
import kotlin.math.pow

/**
 * counterBlocked is read in bindDetails, so a change to it shows only on the next bind.
 */
class DeviceViewHolder(private val counterDataChangeRequest: CounterAdapter.CounterRequestListener, var counterBlocked: Boolean, view: View)
    : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val binding: CardDetailsBinding = CardDetailsBinding.bind(view)
    private var device: Device? = null

    init {
        binding.button.setOnClickListener(this)
    }

    fun bind(device: Device?) {
        this.device = device
        binding.also {
            it.entry5.value = device?.name
            it.entry8.value = device?.devNum
            it.entry9.value = device?.devPlace
            it.entry10.value = device?.seal
            it.entry1.value = device?.checkDate
            it.entry3.value = device?.lastCounter
            it.entry4.value = device?.lastDate
        }
        bindDetails()
    }

    private fun bindDetails() {
        binding.also {
            it.entry6.value = device?.newCounter
            it.entry7.value = device?.newDate
            setDiffLabel(binding.entry2, device?.newCounter, device?.lastCounter, device?.capacity)
            // The details area is shown only when setDiffLabel produced a value, which needs a
            // non-empty new counter.
            it.detailsLayout.visibility = it.entry2.value
                .takeIf { it.isNullOrEmpty().not() }
                ?.let { View.VISIBLE }
                ?: View.GONE
        }
        val beyond = let {
            // A missing or unparseable date counts as 0L, so result is true only when minDate
            // parses to a time later than maxDate.
            val result = (AccountCardList.str2date(device?.minDate)?.time ?: 0L) > (AccountCardList.str2date(device?.maxDate)?.time ?: 0L)
            it.binding.button.visibility = (result || counterBlocked)
                .takeIf { it == false }
                ?.let { View.VISIBLE }
                ?: View.GONE
            result
        }
        binding.labelView.visibility = (beyond || counterBlocked)
            .takeIf { it == true }
            ?.let { View.VISIBLE }
            ?: View.GONE
        // When the counter is blocked and also out of period, the blocked text is shown.
        if (counterBlocked) {
            binding.labelView.text = itemView.context.resources.getText(R.string.LBL_COUNTER_BLOCKED)
        } else if (beyond) {
            binding.labelView.text = itemView.context.resources.getText(R.string.LBL_OUT_OF_PERIOD)
        }
    }

    override fun onClick(v: View?) {
        device?.also {
            counterDataChangeRequest.onDataChangeRequested(it)
        }
    }

    companion object diffCalculator {
        /**
         * maxValue is 10^digits, with 5 digits when none are given. fixed is the tolerance in
         * percent of maxValue: 5, or 10 below 5 digits. The flag is true only for a count from 0
         * up to, but not including, fixed percent of maxValue. Example with 5 digits, old 99000,
         * new 500: left is 1000 (1%, within 5), right is 99500 (99.5%, at least 95), so the count
         * is 1000+500 = 1500, under 5000, and the flag is true.
         */
        fun calculateDiff(oldValue: Int, newValue: Int, digits: Int?): Pair<Boolean, Int> {
            var fixed = 5
            val maxValue = (10.0).pow(digits ?: 5).toInt()
            if ( (digits ?: 5) < 5) {
                fixed = 10
            }
            val left = maxValue - oldValue
            val diff = (left.toDouble() / maxValue.toDouble()) * 100
            // Old value near the top and new value near zero: the counter rolled over
            var count = if (diff <= fixed) {
                val right = maxValue - newValue
                val diff1 = (right.toDouble() / maxValue.toDouble()) * 100
                if (diff1 >= 100 - fixed) left + newValue else newValue - oldValue
            } else {
                newValue - oldValue
            }
            return Pair(count >= 0 && count < ((fixed * maxValue) / 100), count)
        }

        fun setDiffLabel(diffLabel: CardEntry, newCounter: String?, lastCounter: String?, capacity: Int?) {
            diffLabel.value = null
            newCounter
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    // A newCounter that fails to parse is recorded and leaves newValue at 0, and
                    // only the count, not its flag, reaches the label.
                    val oldValue = lastCounter?.toInt() ?: 0
                    var newValue = 0
                    try {
                        newValue = it.toInt()
                    } catch (ex: NumberFormatException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                    val count = calculateDiff(oldValue, newValue, capacity).second
                    diffLabel.value = count.toString()
                }
        }
    }
}
