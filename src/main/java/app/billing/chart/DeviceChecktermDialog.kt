/*
 * Shows a device's number in a confirmation dialog and, on confirmation, sends a check-term
 * request for that device and account. It reports the outcome to the parent fragment manager under
 * the "DeviceChecktermDialog" key. onCreate must find the device from the "acc_id" and "device_id"
 * arguments before onCreateDialog builds the text, which reads device.devNum. The positive button
 * gets no listener at build time and is wired from the show listener, so a click does not dismiss
 * the dialog. The dialog closes only on a successful response, while Cancel closes it at once and
 * reports RESULT_CANCELED.
 */
package app.billing.chart

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.R
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.Device
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DeviceChecktermDialog : DialogFragment() {

    /**
     * Set only in onCreate when the lookup succeeds; onCreateDialog reads it.
     */
    private lateinit var device: Device
    /**
     * Null until onCreate reads the arguments; submitCheckterm unwraps it with !!, so it must run
     * after onCreate.
     */
    private var accountId: Int? = null

    /**
     * An AlertDialog's buttons can be fetched only once it is shown. Replacing the button's own
     * click listener also stops the default dismiss-on-click.
     */
    private fun attachPositiveClickListener(dialog: DialogInterface) {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            onPositiveClick(dialog, it)
        }
    }

    private val onShowListener = DialogInterface.OnShowListener { dialog -> attachPositiveClickListener(dialog) }

    private fun onPositiveClick(dialog: DialogInterface, view: View) {
        submitCheckterm(dialog)
    }

    /**
     * Cancels first, then posts RESULT_CANCELED, so the parent hears about cancellation without
     * any network call.
     */
    private fun onNegativeClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        parentFragmentManager.setFragmentResult("DeviceChecktermDialog",
                Bundle().apply { putInt("checkterm_dialog_result", Activity.RESULT_CANCELED) })
    }

    private fun submitCheckterm(dialog: DialogInterface) {
        // With no attached activity, no request is sent and the dialog stays as it is.
        activity?.let { activity ->
            AuthenticatedRequest.SendCheckTermInfo(accountId!!, device.id, activity).execute { response, error ->
                handleCheckResult(dialog, response, error) }
        }
    }

    private fun handleCheckResult(
        dialog: DialogInterface,
        response: FuelJson?,
        error: FuelError?
    ) {
        // On a transport error nothing happens: the dialog stays open and no message is shown.
        when {
            error == null -> {
                val isSuccess = NetworkCommand.util.isSuccess(response)
                if (isSuccess) {
                    dialog.dismiss()
                    // The response can arrive after the fragment is detached.
                    // parentFragmentManager throws when there is no manager, so the result is
                    // posted only while added.
                    if (isAdded) {
                        parentFragmentManager.setFragmentResult("DeviceChecktermDialog",
                            Bundle().apply { putInt("checkterm_dialog_result", Activity.RESULT_OK) })
                    }
                } else {
                    // A failed response leaves the dialog open and shows the response's message.
                    Toast.makeText(activity,
                        NetworkCommand.util.getMessage(response),
                        Toast.LENGTH_LONG).show()
                }
            }
            else -> {

            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The text is padded on all four sides by the dialogPadding dimension.
        val textView = TextView(activity).apply {
            val textPadding = resources.getDimension(R.dimen.dialogPadding).toInt()
            setPadding(textPadding, textPadding, textPadding, textPadding)
            text = getString(R.string.deviceNumberFormat, device.devNum)
        }

        val dialog = AlertDialog.Builder(activity)
                .setView(textView)
                .setNegativeButton(android.R.string.cancel) { dialog, which -> onNegativeClick(dialog, which) }
                .setPositiveButton(R.string.positiveButton, null)
                .create()
        dialog.setOnShowListener(onShowListener)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras: Bundle? = arguments
        if (extras != null) {
            // getInt returns 0 when a key is missing, so absent arguments look up id 0.
            accountId = extras.getInt("acc_id")
            val deviceId = extras.getInt("device_id")
            // A missing card, a null device list or no matching id all leave device uninitialized.
            AccountCardList.getCardById(accountId!!)?.devices?.getDeviceById(deviceId)?.let {
                device = it
            }

            // Without a matching device no dialog is built, the host activity is finished and the
            // ids are logged to Crashlytics.
            if (!::device.isInitialized) {
                showsDialog = false
                requireActivity().finish()
                FirebaseCrashlytics.getInstance().log("DeviceChecktermDialog: " +
                        "device not found! accId: $accountId; deviceId: $deviceId")
            }
        }
    }

    companion object {

        /**
         * Puts the ids under the same keys that onCreate reads.
         */
        fun newInstance(accountId: Int, deviceId: Int): DeviceChecktermDialog {
            val fragment = DeviceChecktermDialog()
            val bundle = bundleOf("acc_id" to accountId, "device_id" to deviceId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
