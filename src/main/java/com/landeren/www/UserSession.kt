/*
 * Holds the signed-in user's JWT, first and last name, email and Firebase messaging token, and
 * mirrors each in shared preferences. The field setters write through to PreferencesProvider, and
 * init reloads the stored values through those same setters. Login state depends only on a
 * non-empty JWT. updateFromResponse fills the session from a server reply and calls fetchUser when
 * the server's token differs from the stored one.
 */
package com.landeren.www

import android.content.Context
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.messaging.FirebaseMessaging
import com.github.kittinunf.fuel.json.FuelJson
import java.util.concurrent.Executors

object UserSession {
    var jwt: String = ""
        set(value) {
            field = value
            PreferencesProvider["JWT"] = value
        }

    var firstName: String = ""
        set(value) {
            field = value
            PreferencesProvider["USER_FIRST_NAME"] = value
        }
    var lastName: String = ""
        set(value) {
            field = value
            PreferencesProvider["USER_LAST_NAME"] = value
        }
    var email: String = ""
        set(value) {
            field = value
            PreferencesProvider["EMAIL"] = value
        }
    /**
     * Has no backing field, so every read and write goes straight to preferences.
     */
    var fcmToken: String
        get() { return PreferencesProvider["FCM_TOKEN", ""]!! }
        set(value) {
            PreferencesProvider["FCM_TOKEN"] = value
        }

    init {
        // Each assignment runs the setter, which writes the value it just read back to
        // preferences.
        jwt = PreferencesProvider["JWT", ""]!!
        firstName = PreferencesProvider["USER_FIRST_NAME", ""]!!
        lastName = PreferencesProvider["USER_LAST_NAME", ""]!!
        email = PreferencesProvider["EMAIL", ""]!!
    }

    val isLoggedIn: Boolean
        get() {
            return jwt.isNotEmpty()
        }

    /**
     * Leaves fcmToken stored, so the device token survives a logout.
     */
    fun clear() {
        jwt = ""
        firstName = ""
        lastName = ""
        email = ""
    }

    fun updateFromResponse(data: FuelJson) {
        val json = data.obj()
        jwt = json.getString("jwt") ?: ""
        firstName = json.getString("first_name") ?: ""
        lastName = json.getString("last_name") ?: ""
        val token = json.getString("token") ?: ""
        // An empty local token takes the server's value. For example, stored "abc" and server
        // "xyz" differ, so fetchUser runs; it proceeds only if the JWT set just above is
        // non-empty.
        if (fcmToken.isEmpty()) {
            fcmToken = token
        }
        else if (fcmToken != token) {
            fetchUser(AbonApplication.getAppContext())
        }
    }

    fun requestFcmToken() {
        if (fcmToken.isEmpty()) {
            // The listeners run on this single-thread executor, off the main thread; it is shut
            // down once the task completes, whether it succeeded or failed.
            val service = Executors.newSingleThreadExecutor()
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener(service) { s -> storeFcmToken(s) }
                .addOnCompleteListener(service) { service.shutdown() }
        }
    }
    private fun storeFcmToken(s: String?) {
        fcmToken = s!!
    }

    private fun handleUserResponse(response: FuelJson?, error: FuelError?) {
        // On an error or an unsuccessful reply, the current JWT is kept.
        if (error != null || !NetworkCommand.util.isSuccess(response)) {
            return
        }
        val json = response!!.obj()
        jwt = json.getString("jwt") ?: ""
    }
    fun fetchUser(context: Context) {
        // Skips the refresh request when no JWT is held.
        if (!isLoggedIn) return
        AuthenticatedRequest.RefreshToken(context).execute(::handleUserResponse)
    }
}
