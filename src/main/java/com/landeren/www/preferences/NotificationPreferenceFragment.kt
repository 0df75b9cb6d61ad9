/*
 * Manages notification settings: a switch that mirrors the server's push state and a ringtone
 * choice kept in local preferences. On first creation a progress row is added and GetPushState is
 * sent; applyPushState removes the row and sets the switch from the reply's send_push field.
 * Toggling the switch sends SetPushState, and onPushUpdated reverts the switch unless the server
 * confirms the change. The ringtone row opens the system picker through a result launcher, and the
 * picked value is stored and shown as the row summary. pushEnabled marks a server-confirmed switch
 * state, which decides whether that state is saved for recreation.
 */
package com.landeren.www.preferences

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.R
import com.landeren.www.NetworkCommand
import com.landeren.www.PreferencesProvider
import com.landeren.www.AuthenticatedRequest.GetPushState
import com.landeren.www.AuthenticatedRequest.SetPushState
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.crashlytics.FirebaseCrashlytics

class NotificationPreferenceFragment : PreferenceFragmentBase() {

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private val ringtonePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onRingtonePicked(this@NotificationPreferenceFragment, it)
    }
    private lateinit var pushStateSwitch: SwitchPreferenceCompat
    /**
     * True only after the server has reported or accepted a state; while it is false the switch is
     * not saved, so recreation fetches the state again.
     */
    private var pushEnabled: Boolean = false

    private fun getSavedRingtone(): String? = PreferencesProvider
        .preferences
        .getString("push_notifications_ringtone", null)

    private fun fetchPushState() {
        val context = requireActivity()
        val onResponse = { response: FuelJson?, error: FuelError? -> applyPushState(this, response, error) }

        GetPushState(context).execute(onResponse)
    }

    private fun sendPushState() {
        val state = pushStateSwitch.isChecked
        val context = requireActivity()

        SetPushState(state, context).execute { response, error ->
            onPushUpdated(this@NotificationPreferenceFragment, response, error)
        }
    }

    private fun saveRingtone(value: String) {
        PreferencesProvider.preferences.edit()
            .putString("push_notifications_ringtone", value)
            .apply()
    }

    /**
     * The stored value has three cases. Null means nothing was chosen and shows the title of the
     * default notification sound. An empty string means silent. Any other value is parsed as a
     * ringtone URI, and its title is shown. A title lookup that returns null leaves the summary
     * null.
     */
    private fun updateRingtoneSummary(value: String?) {
        val pref = findPreference<Preference>("push_notifications_ringtone")!!

        if (value == null) {
            val defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            pref.setSummary(RingtoneManager.getRingtone(pref.context, defUri)?.getTitle(pref.context))
        } else if (value.isEmpty()) {
            pref.setSummary(R.string.push_ringtone_silent)
        } else {
            pref.setSummary(RingtoneManager.getRingtone(pref.context,
                Uri.parse(value))?.getTitle(pref.context))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (pushEnabled) {
            // Keep the loaded switch state when the fragment is recreated.
            outState.putBoolean("push_state", pushStateSwitch.isChecked)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateRingtoneSummary(getSavedRingtone())
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_notification, rootKey)

        pushStateSwitch = findPreference<Preference>("push_notifications")!! as SwitchPreferenceCompat
        pushStateSwitch.setOnPreferenceChangeListener { preference, newValue ->
            onPushSwitchChanged(this@NotificationPreferenceFragment, preference, newValue)
        }

        // A saved push_state means an earlier fetch or update succeeded, so its value is reused;
        // otherwise the progress row is added and the server is asked.
        if (savedInstanceState?.containsKey("push_state") == true) {
            pushEnabled = true
            pushStateSwitch.setChecked(savedInstanceState.getBoolean("push_state"))
        } else {
            addPreferencesFromResource(R.xml.prefs_progress)
            fetchPushState()
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "push_notifications_ringtone") {
            val defUri = Settings.System.DEFAULT_NOTIFICATION_URI
            val savedRingtone = getSavedRingtone()
            // Maps the stored value to the picker's current selection: null selects the default
            // sound, and an empty string passes null so that silent shows as selected.
            val sound = when (savedRingtone) {
                null -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                "" -> null
                else -> Uri.parse(savedRingtone)
            }

            val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defUri)
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound)
            }

            ringtonePickerLauncher.launch(pickerIntent)
            return true
        }

        return false
    }

    companion object {
        /**
         * A cancelled picker changes nothing. A null picked URI means silent was chosen and is
         * stored as an empty string, which matches the empty case in updateRingtoneSummary.
         */
        private fun onRingtonePicked(fragment: NotificationPreferenceFragment, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data ?: return
                val pickedUri = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                })?.toString() ?: ""

                fragment.saveRingtone(pickedUri)
                fragment.updateRingtoneSummary(pickedUri)
            }
        }

        /**
         * The progress row is removed whether or not the fetch failed. On error the switch and
         * pushEnabled keep their values. On success both are first reset to off and then set from
         * send_push if the reply has that field. So {"send_push": true} gives a checked, confirmed
         * switch, and a reply without the field gives an unchecked, unconfirmed one.
         */
        private fun applyPushState(fragment: NotificationPreferenceFragment, response: FuelJson?, error: FuelError?) {
            val progress: Preference? = fragment.findPreference<Preference>("progress")

            if (progress != null) {
                fragment.preferenceScreen.removePreference(progress)
            }

            if (error == null) {
                fragment.pushStateSwitch.setChecked(false)
                fragment.pushEnabled = false

                try {
                    if (response?.obj()?.has("send_push") == true) {
                        fragment.pushStateSwitch.setChecked(response.obj().optBoolean("send_push"))
                        fragment.pushEnabled = true
                    }
                } catch (throwable: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                }
            }
        }

        /**
         * Returning false stops the preference from storing the new value itself; the switch is
         * set here by hand and the change is sent to the server.
         */
        private fun onPushSwitchChanged(fragment: NotificationPreferenceFragment, preference: Preference, value: Any?): Boolean {
            fragment.pushStateSwitch.setChecked(value as Boolean)
            fragment.sendPushState()

            return false
        }

        /**
         * pushEnabled is cleared first and set again only when isSuccess accepts the reply. A
         * network error shows no toast, and a rejected reply shows the server's message.
         */
        private fun onPushUpdated(fragment: NotificationPreferenceFragment, response: FuelJson?, error: FuelError?) {
            if (!fragment.isAdded) return

            fragment.pushEnabled = false

            if (error == null) {
                val messageText = if (NetworkCommand.util.isSuccess(response)) {
                    fragment.pushEnabled = true

                    fragment.resources.getString(R.string.push_enabled)
                } else {
                    fragment.resources.getString(R.string.push_disabled, NetworkCommand.util.getMessage(response))
                }

                Toast.makeText(fragment.activity, messageText, Toast.LENGTH_SHORT).show()
            }
            // A failed change puts the switch back, as the server kept its old state.
            if (!fragment.pushEnabled) fragment.pushStateSwitch.setChecked(!fragment.pushStateSwitch.isChecked)
        }
    }
}
