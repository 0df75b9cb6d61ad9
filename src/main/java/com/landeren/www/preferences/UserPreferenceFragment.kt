/*
 * Lets the user edit their profile settings (first name, last name, phone and an email opt-in) as
 * preferences that are stored on the server. On a fresh start it loads the preference XML,
 * requests the current settings and binds them once the reply is parsed into a User. After
 * recreation it binds the User restored from the saved state instead. Each edit updates the User
 * in memory and then sends all four values back through SetUserSettings. The change listeners
 * return false and set the preference values themselves, and hasUserData decides whether the User
 * is written into the saved state.
 */
package com.landeren.www.preferences

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.Keep
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.UserSession
import com.landeren.www.model.safeFromJson
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.R
import java.io.Serializable

@Keep
class UserPreferenceFragment : PreferenceFragmentBase() {
    /**
     * Assigned only in bindPreferences, so it must not be used before the settings have loaded or
     * been restored.
     */
    private lateinit var sendEmail: SwitchPreferenceCompat

    private var user: User? = null
    // Set when the user data was loaded or saved successfully and may be kept in the saved state
    private var hasUserData = false

    /**
     * One listener is shared by the three text preferences, and onPreferenceChanged tells them
     * apart by key.
     */
    private val preferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
        onPreferenceChanged(pref, newValue)
    }

    private fun bindPreferences() {
        bindTextPreference(findPreference<EditTextPreference>("first_name")!!)
        bindTextPreference(findPreference<EditTextPreference>("last_name")!!)
        bindTextPreference(findPreference<EditTextPreference>("phone")!!)

        sendEmail = findPreference<SwitchPreferenceCompat>("send_email")!!
        sendEmail.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
            onSendEmailChanged(pref, newValue)
        }
        // The switch is on only when send_email is exactly 1. With no User loaded it stays off.
        sendEmail.isChecked = user?.send_email == 1
    }

    private fun bindTextPreference(pref: EditTextPreference) {
        pref.onPreferenceChangeListener = preferenceChangeListener

        // With no User, or a key not listed here, the value is null, which clears both the summary
        // and the text.
        val value = when (pref.key) {
            "first_name" -> user?.first_name
            "last_name" -> user?.last_name
            "phone" -> user?.phone
            else -> null
        }

        pref.summary = value
        pref.text = value
    }

    private fun onSendEmailChanged(pref: Preference, newValue: Any?): Boolean {
        val checked = newValue as Boolean
        val emailValue = if (checked) 1 else 0

        sendEmail.isChecked = checked
        user?.send_email = emailValue

        saveUser()

        // Returning false stops the preference library from storing the value. The switch state
        // was already set by hand above.
        return false
    }

    private fun fetchUser() {
        val request = AuthenticatedRequest.GetUserSettings(requireActivity())

        // The text preferences are added on top of pref_general before the request. The "progress"
        // entry is removed when the reply arrives.
        addPreferencesFromResource(R.xml.pref_text)

        request.execute { apiResponse, error -> onUserFetched(apiResponse, error) }
    }

    private fun onUserFetched(apiResponse: FuelJson?, error: FuelError?) {
        if (!isAdded) {
            return
        }

        findPreference<Preference>("progress")?.also { progress ->
            preferenceScreen.removePreference(progress)
        }

        if (error == null && apiResponse != null) {
            // If parsing gives no User, hasUserData stays false and bindPreferences still runs,
            // leaving every field blank.
            user = Gson().safeFromJson(apiResponse.content, User::class.java)
            hasUserData = user != null
            bindPreferences()
        }
    }

    private fun onPreferenceChanged(pref: Preference, newValue: Any?): Boolean {
        if (pref is EditTextPreference) {
            // The value and summary are set here because returning false below stops the library
            // from applying newValue.
            pref.summary = newValue as String
            pref.text = newValue

            when (pref.key) {
                "first_name" -> user?.first_name = newValue
                "last_name" -> user?.last_name = newValue
                "phone" -> user?.phone = newValue
            }

            saveUser()
        }

        return false
    }

    private fun saveUser() {
        if (!isAdded) {
            return
        }

        user?.also { currentUser ->
            UserSession.firstName = currentUser.first_name ?: ""
            UserSession.lastName = currentUser.last_name ?: ""

            val req = AuthenticatedRequest.SetUserSettings(
                listOf(
                    "first_name" to UserSession.firstName,
                    "last_name" to UserSession.lastName,
                    "phone" to (currentUser.phone ?: ""),
                    "send_email" to currentUser.send_email
                ), requireActivity())

            req.execute { apiResponse, error -> onUserSaved(apiResponse, error) }
        }
    }

    private fun onUserSaved(apiResponse: FuelJson?, error: FuelError?) {
        // Cleared before anything else and set again only when the server reports success, so a
        // User from a failed save is not written to the saved state.
        hasUserData = false
        if (!isAdded) {
            return
        }
        // A request that fails with an error shows no toast at all.
        if (error == null) {
            var message: String
            if (NetworkCommand.util.isSuccess(apiResponse)) {
                hasUserData = true
                message = resources.getString(R.string.user_settings_saved)
            } else {
                message = resources.getString(
                    R.string.user_settings_error,
                    NetworkCommand.util.getMessage(apiResponse)
                )
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        // The restore path binds the saved User directly and makes no network request.
        if (savedInstanceState != null && savedInstanceState.containsKey("data_user")) {
            hasUserData = true
            // API 33 and later use the type-checked getSerializable overload, and older versions
            // cast the untyped result.
            user = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getSerializable("data_user", User::class.java)
            } else {
                savedInstanceState.getSerializable("data_user") as User
            }
            bindPreferences()
        } else {
            fetchUser()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The User is stored only while hasUserData is set, so an unloaded or unsaved User is
        // never written.
        if (hasUserData) {
            outState.putSerializable("data_user", user)
        }
    }

    companion object

    @Keep
    @Suppress("unused")
    private class User(var first_name: String?, var last_name: String?, var phone: String?, var send_email: Int) : Serializable
}
