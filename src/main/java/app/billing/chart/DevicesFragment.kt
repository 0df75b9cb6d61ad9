/*
 * Lists the account card's devices in a swipe-to-refresh grid, lets the user enter readings
 * through CounterDialog and sends them to the server in one request. Devices come from
 * AuthenticatedRequest.GetDevice into accountCard.devices. refreshDevices pushes them into the
 * CounterAdapter, and the send button follows devices.canSendCounter. Reloads go through
 * showSendDialog, which asks first while unsent readings exist. Dialog outcomes arrive as fragment
 * results under DeviceChecktermDialog and CounterDialog, and network callbacks return early once
 * the fragment is no longer added.
 */
package app.billing.chart

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.github.kittinunf.fuel.json.FuelJson
import app.ui.AccountCardFragment
import app.ui.LoadingActivity
import ui.binding.RefreshListBinding
import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.model.CounterData
import com.landeren.www.model.Device
import com.landeren.www.model.Devices
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import dialog.DialogBuilderHolder
import com.landeren.www.R

class DevicesFragment : AccountCardFragment(), CounterAdapter.CounterRequestListener {

    private var binding: RefreshListBinding? = null

    companion object {}

    /**
     * Called from a card's edit button; it does nothing without a loaded card, and any throwable
     * from show is recorded instead of thrown.
     */
    override fun onDataChangeRequested(device: Device) {
        val card = accountCard ?: return
        val dialog = CounterDialog.newInstance(card.id, device.id)
        try {
            dialog.show(parentFragmentManager, "CounterDialog")
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Does nothing once the fragment is detached; the swipe spinner also serves as the loading
     * indicator for device loads.
     */
    override fun setLoadingState(isLoading: Boolean) {
        if (isAdded) {
            binding?.refreshLayout?.isRefreshing = isLoading
        }
    }

    /**
     * Rebinds every row with the current devices and their blocked flag, then updates the send
     * button, which depends on the same data.
     */
    private fun refreshDevices() {
        binding?.recyclerView?.let {
            (it.adapter as CounterAdapter).also {adapter ->
                adapter.setItems(accountCard?.devices?.devices)
                adapter.setEditable(accountCard?.devices?.counterBlocked ?: false)
                adapter.notifyDataSetChanged()
            }
        }
        updateSendButton()
    }

    /**
     * The enabled state set here is what showSendDialog reads to decide whether unsent readings
     * exist.
     */
    private fun updateSendButton() {
        binding?.button?.also {
            it.isEnabled = accountCard?.devices?.canSendCounter() ?: false
            it.isClickable = it.isEnabled
        }
    }

    private fun showChecktermDialog(device: Device) {
        val card = accountCard ?: return
        val dialog = DeviceChecktermDialog.newInstance(card.id, device.id)
        try {
            dialog.show(parentFragmentManager, "DeviceChecktermDialog")
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Opens the check-term dialog for the first device with cdAlert set and no infoCd, but only
     * when the card has checktermInfo. The return inside forEach leaves the whole method, so at
     * most one dialog opens per call, and true tells onDevicesLoaded to skip the info dialog.
     */
    private fun showChecktermIfNeeded(): Boolean {
        if (accountCard?.checktermInfo == true) {
            accountCard?.devices?.devices?.forEach { device ->
                if (device.cdAlert && device.infoCd.isNullOrEmpty()) {
                    showChecktermDialog(device)
                    return true
                }
            }
        }
        return false
    }

    override fun onCardLoaded() {
        showSendDialog()
    }

    private fun sendCounters(values: ArrayList<CounterData>) {
        val context = activity ?: return
        // accountCard is asserted non-null, the Gson JSON of the list becomes the request body,
        // and the activity is cast to LoadingActivity.
        val id = accountCard!!.id
        val jsonString = Gson().toJson(values).toString()
        AuthenticatedRequest.SendCounter(id, jsonString, context).also { request ->
            (activity as LoadingActivity).setLoading(true)
            request.execute { response, error ->
                this.onCounterSent(response, error)
            }
        }
    }

    private fun loadDevices() {
        val id = accountCard!!.id
        val context = requireContext()
        AuthenticatedRequest.GetDevice(id, context).also { request ->
            setLoadingState(true)
            request.execute { response, error ->
                this.onDevicesLoaded(response, error)
            }
        }
    }

    /**
     * A transport error only clears the loading state, with no message. Otherwise the outcome is
     * logged as a send_counter analytics event and the activity result is set to OK on success.
     * Devices are then reloaded whether or not the server accepted the data.
     */
    private fun onCounterSent(response: FuelJson?, ex: FuelError?) {
        if (!isAdded) {
            return
        }
        (activity as LoadingActivity).setLoading(false)
        if (ex == null) {
            var message: String?
            Bundle().also {
                if (!NetworkCommand.isSuccess(response)) {
                    it.putString(FirebaseAnalytics.Param.SUCCESS, "false")
                    message = getString(R.string.LBL_SEND_ERROR, NetworkCommand.getMessage(response))
                } else {
                    it.putString(FirebaseAnalytics.Param.SUCCESS, "true")
                    activity?.setResult(Activity.RESULT_OK)
                    message = getString(R.string.LBL_SEND_SUCCESS)
                }
                FirebaseAnalytics.getInstance(AbonApplication.getAppContext()).logEvent("send_counter", it)
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            loadDevices()
        }
    }

    private fun onDevicesLoaded(response: FuelJson?, ex: FuelError?) {
        if (!isAdded) {
            return
        }
        setLoadingState(false)
        // The card's devices are replaced only when the response parses and has no error text;
        // otherwise the error, converted from HTML, is shown as a toast.
        if (ex == null) {
            var errorString: String?
            val devices = Devices.fromJson(response)
            errorString = devices?.error ?: ""
            if (errorString.isEmpty() && devices != null) {
                accountCard?.devices = devices
                refreshDevices()
                // The general devices info dialog appears only when no check-term dialog was
                // opened.
                if (!showChecktermIfNeeded()) {
                    DialogBuilderHolder.Builder(requireActivity()).setType(AlertDialog.THEME_HOLO_LIGHT).setMessage(R.string.LBL_DEVICES_INFO).setPositiveButton(R.string.LBL_DEVICES_INFO_POSITIVE).setNegativeButton(R.string.LBL_DEVICES_INFO_NEGATIVE).create().show()
                }
            } else {
                errorString = NetworkCommand.fromHtml(errorString).toString()
                errorString = getString(R.string.LBL_LOAD_ERROR, errorString)
                Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        RefreshListBinding.inflate(inflater, container, false).also {
            binding = it
            it.recyclerView.also { recView ->
                recView.layoutManager = GridLayoutManager(recView.context, 1)
                recView.adapter = CounterAdapter(
                    accountCard?.devices?.devices,
                    (accountCard?.devices?.counterBlocked ?: false),
                    this
                )
                // The span count needs the measured width, so the listener waits for a layout with
                // a width above zero, sets the count once and then unregisters itself.
                recView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if ((binding?.recyclerView?.width ?: 0) > 0) {
                            (recView.layoutManager as GridLayoutManager).spanCount = calculateSpanCount(binding!!.recyclerView, 400)
                            recView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            }
            it.refreshLayout.setOnRefreshListener { onRefresh() }
            it.button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onSendButtonClick(v)
                }
            })
            return it.root
        }
    }

    /**
     * If the card already has devices, only the check-term check runs; otherwise showSendDialog
     * starts the first load. The result listeners are tied to this fragment's lifecycle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateSendButton()
        accountCard?.also {card ->
            card.devices?.also {
                showChecktermIfNeeded()
            } ?: run {
                showSendDialog()
            }
        }
        parentFragmentManager.setFragmentResultListener("DeviceChecktermDialog", this) { key, bundle ->
            this.onChecktermResult(key, bundle)
        }
        parentFragmentManager.setFragmentResultListener("CounterDialog", this) { key, bundle ->
            this.onCounterDialogResult(key, bundle)
        }
        requestNotificationPermission()
    }

    /**
     * Clears stored dialog results so they are not delivered to a later view, and drops the
     * binding, which belongs to the destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        parentFragmentManager.clearFragmentResult("DeviceChecktermDialog")
        parentFragmentManager.clearFragmentResult("CounterDialog")
        binding = null
    }

    private fun onRefresh() {
        showSendDialog()
    }

    /**
     * RESULT_OK drops the cached devices and reloads, RESULT_CANCELED closes the activity, and any
     * other value is ignored.
     */
    private fun onChecktermResult(key: String, bundle: Bundle) {
        if (key == "DeviceChecktermDialog") {
            when (bundle.getInt("checkterm_dialog_result")) {
                Activity.RESULT_OK -> {
                    accountCard?.devices = null
                    showSendDialog()
                }
                Activity.RESULT_CANCELED -> {
                    activity?.finish()
                }
            }
        }
    }

    private fun onCounterDialogResult(key: String, bundle: Bundle) {
        if (key == "CounterDialog") {
            // Only a positive CounterDialog result rebinds the list and the send button.
            if (bundle.getInt("counter_dialog_result") == DialogInterface.BUTTON_POSITIVE) {
                refreshDevices()
            }
        }
    }

    /**
     * Acts only on API 33 and later when the permission is missing. A rationale dialog comes
     * before the system prompt when Android asks for one, and the result is not acted on.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                var requestPermission = this.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                    this.onNotificationPermissionResult(it)
                }
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.LBL_NOTIFICATION_RATIONALE)
                        .setNegativeButton(android.R.string.cancel) { _, _ -> this.onPermissionDialogCancel() }
                        .setPositiveButton(android.R.string.ok) { _, _ -> this.onPermissionDialogConfirm(requestPermission) }
                        .show()
                } else {
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * While the send button is enabled, a reload would replace the devices object that
     * canSendCounter and getCounters read, so the user confirms first; cancel only stops the
     * refresh spinner.
     */
    private fun showSendDialog() {
        if (accountCard != null) {
            if (binding?.button?.isEnabled ?: false) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.LBL_NOT_SENT)
                    .setNegativeButton(android.R.string.cancel) { _, _ -> this.onSendDialogCancel() }
                    .setPositiveButton(android.R.string.ok) { _, _ -> this.onSendDialogConfirm() }
                    .show()
            } else {
                loadDevices()
            }
        }
    }

    private fun onSendDialogConfirm() {
        loadDevices()
    }

    private fun onSendDialogCancel() {
        setLoadingState(false)
    }

    private fun onSendButtonClick(v: View) {
        showCounters()
    }

    private fun showCounters() {
        // Nothing opens when no counters are ready. The confirmation lists each reading with its
        // device number, counter and date, and OK sends that same list.
        accountCard?.devices?.getCounters()?.takeIf { it.size > 0 }?.let {counters ->
            val message = StringBuilder(resources.getString(R.string.LBL_SEND_CONFIRM))
            counters.forEach { item ->
                message.append("\n").append(
                    resources.getString(
                        R.string.LBL_COUNTER_ROW,
                        accountCard?.devices?.getDeviceById(item.id)?.devNum,
                        item.counter,
                        item.onDate
                    )
                )
            }
            AlertDialog.Builder(activity)
                .setMessage(message.toString())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> this.onCountersConfirmed(counters) }
                .show()
        }
    }

    private fun onCountersConfirmed(counters: ArrayList<CounterData>) {
        sendCounters(counters)
    }

    private fun onPermissionDialogConfirm(requestPermission: ActivityResultLauncher<String>) {
        requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun onPermissionDialogCancel() {
    }

    private fun onNotificationPermissionResult(granted: Boolean) {
    }

}
