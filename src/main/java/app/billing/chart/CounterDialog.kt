/*
 * Runs a dialog for entering a device's new counter reading and reading date. onCreate finds the
 * Device through AccountCardList using the arguments from newInstance. onCreateDialog fills the
 * views only if that lookup succeeded. The positive button is rewired once the dialog shows, so a
 * rejected reading can keep the dialog open. An accepted or cleared reading is written into the
 * shared Device, and the dialog then posts a fragment result to its parent.
 */
package app.billing.chart

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.landeren.www.R
import com.landeren.www.CardEntry
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.Device
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.binding.CardPickerBinding

class CounterDialog : DialogFragment() {

    private lateinit var newDateEdit: DatePicker
    private lateinit var newCounterEdit: EditText
    private lateinit var device: Device
    private lateinit var binding: CardPickerBinding
    private lateinit var diffView: CardEntry

    companion object {
        /**
         * Result is delivered to the parent fragment manager under "CounterDialog"
         * with "counter_dialog_result" = button type
         */
        fun newInstance(accId: Int, deviceId: Int) = CounterDialog().apply {
            // The ids travel in the arguments Bundle, which survives fragment recreation; onCreate
            // reads them back.
            arguments = bundleOf(
                "acc_id" to accId,
                "device_id" to deviceId
            )
        }
    }

    /**
     * Relies on diffView and device already being set, which holds because the watcher is attached
     * only in onCreateDialog after both are assigned.
     */
    private val counterWatcher = object : TextWatcher {
        //region Stubs
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}
        //endregion

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            DeviceViewHolder.diffCalculator.setDiffLabel(diffView, s?.toString(), device.lastCounter, device.capacity)
        }
    }

    private val showListener = DialogInterface.OnShowListener { dialog: DialogInterface ->
        onShow(dialog)
    }

    private fun onShow(dialog: DialogInterface) {
        // The positive button's own click handler is replaced here. A click therefore no longer
        // closes the dialog by default; only the explicit dismiss in onPositiveClick closes it.
        val positiveButton: Button = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { v ->
            onPositiveClick(dialog, v)
        }
    }

    private fun onPositiveClick(dialog: DialogInterface, v: View) {
        // A missing last counter is treated as 0 for the difference check.
        val oldCounter = device.lastCounter?.toInt() ?: 0
        val counterText = newCounterEdit.text.toString()
        // Empty input clears both the pending reading and its date, yet it still closes the dialog
        // with a positive result.
        if (counterText.isEmpty()) {
            device.newCounter = null
            device.newDate = null
        }
        else {
            // Text that does not parse as an Int is checked as 0, while the raw text is what gets
            // stored below.
            val newCounter = counterText.toIntOrNull() ?: 0
            // A device without capacity is checked with capacity 5. The first value of the result
            // decides whether the reading is accepted.
            val diff = DeviceViewHolder.diffCalculator.calculateDiff(oldCounter, newCounter, device.capacity ?: 5)
            // When the reading is rejected, the dialog stays open and the Device is left
            // unchanged.
            if (!diff.first) {
                Toast.makeText(context, R.string.counter_diff_invalid, Toast.LENGTH_LONG).show()
                return
            }

            device.newCounter = counterText
            // The date is read from the picker even when the picker is disabled; in that case
            // bindDates has already set it to the current date.
            device.newDate = AccountCardList.date2str(newDateEdit.toDate())
        }
        (dialog as AlertDialog).dismiss()
        // Only this path sends a result. Cancel has a null listener, so it closes the dialog
        // without posting anything.
        parentFragmentManager.setFragmentResult("CounterDialog", bundleOf("counter_dialog_result" to DialogInterface.BUTTON_POSITIVE))
    }

    private fun bindDates() {
        // A non-empty pending newDate takes priority; otherwise maxDate is used.
        val current = if ((device.newDate?.length ?: 0) <= 0)
            AccountCardList.str2date(device.maxDate)
        else
            AccountCardList.str2date(device.newDate)
        updateDateRange()
        newDateEdit.setDate(current)
        binding.secondCard.value = AccountCardList.date2str(current)
        // When the picker is disabled, the date is shown read-only in secondCard and the picker
        // container is hidden.
        binding.secondCard.visibility = if (newDateEdit.isEnabled) View.GONE else View.VISIBLE
        binding.container.visibility = if (newDateEdit.isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * A missing min or max date becomes 0. The picker is enabled only if max is strictly greater
     * than min, so equal dates disable it.
     */
    private fun updateDateRange() {
        // holds the min date first, then the max date; reported as "md" on failure
        var md: Long = 0
        try {
            md = AccountCardList.str2date(device.minDate)?.time ?: 0
            if (newDateEdit.minDate != md)
                newDateEdit.minDate = md
            md = AccountCardList.str2date(device.maxDate)?.time ?: 0
            if (newDateEdit.maxDate != md)
                newDateEdit.maxDate = md
            newDateEdit.isEnabled = newDateEdit.maxDate > newDateEdit.minDate
        }
        catch (exc: Throwable) {
            newDateEdit.isEnabled = false
            with(FirebaseCrashlytics.getInstance()) {
                setCustomKeys(CustomKeysAndValues.Builder()
                    .putLong  ("md", md)
                    .putString("device_new_date", device.newDate ?: "")
                    .putLong  ("current_max_date", newDateEdit.maxDate)
                    .putLong  ("current_min_date", newDateEdit.minDate)
                    .build()
                )
                recordException(exc)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view is inflated without a parent because the AlertDialog hosts it through setView.
        binding = CardPickerBinding.inflate(requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, null, false)
        val view = binding.root
        // If onCreate found no device, these lateinit views stay unassigned and the dialog shows
        // an unbound layout.
        if (::device.isInitialized) {
            binding.thirdCard.value = device.lastCounter
            diffView = binding.firstCard
            // The initial label is computed from the pending reading, because setText below runs
            // before the watcher is attached.
            DeviceViewHolder.diffCalculator.setDiffLabel(diffView, device.newCounter, device.lastCounter, device.capacity)
            newCounterEdit = binding.amountInput.apply {
                setText(device.newCounter)
                addTextChangedListener(counterWatcher)
            }
            newDateEdit = binding.datePicker
            bindDates()
        }
        // Both buttons get null listeners here; onShow replaces the positive button's click
        // handler.
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.setOnShowListener(showListener)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the lookup and the not-found handling are both skipped.
        arguments?.let { args ->
            val accId = args.getInt("acc_id")
            val deviceId = args.getInt("device_id")
            AccountCardList.getCardById(accId)?.devices?.getDeviceById(deviceId)?.let { found ->
                device = found
            }
            // An unknown account or device finishes the host activity and logs both ids.
            if (!::device.isInitialized) {
                requireActivity().finish()
                FirebaseCrashlytics.getInstance().log("CounterDialog: device not found! accId: $accId; deviceId: $deviceId")
            }
        }
    }
}
