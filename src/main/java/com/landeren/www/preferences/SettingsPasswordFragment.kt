/*
 * Shows a form for changing the signed-in user's password, built from its own layout in
 * onCreateView rather than from preference XML. The Save button, or Done/Enter on the confirmation
 * field, runs attemptPasswordChange, which checks the three fields locally and then sends them in
 * an AuthenticatedRequest.SetUserPassword. While that request runs, showProgress swaps the form
 * for a progress bar. The reply goes to onPasswordChanged, which restores the form and then either
 * clears the fields or puts the server's message on the old-password field. The view references
 * are set in onCreateView and are nullable, so calls that use them before then do nothing.
 */
package com.landeren.www.preferences

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.R

class SettingsPasswordFragment : PreferenceFragmentBase() {
    private var oldPasswordInput: EditText? = null
    private var newPasswordInput: EditText? = null
    private var confirmPasswordInput: EditText? = null
    private var formLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null

    /**
     * The only local rule is a length of at least 4 characters, so "abcd" passes while "abc" and
     * an empty field fail.
     */
    private fun isPasswordValid(password: String) = password.length >= 4

    private fun onSubmitClicked(view: View) = attemptPasswordChange()
    private fun onEditorAction(view: TextView, id: Int, event: KeyEvent?): Boolean {
        // IME_NULL comes from a hardware Enter key and IME_ACTION_DONE from the soft keyboard.
        // Returning true consumes the event so the keyboard does not act on it again. The Enter
        // key calls this on key-down and again on key-up; only key-down submits.
        if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
            if (event?.action != KeyEvent.ACTION_UP) attemptPasswordChange()
            return true
        }
        return false
    }

    private fun attemptPasswordChange() {
        // Errors from an earlier attempt are cleared first, so only the error from this attempt is
        // left showing.
        oldPasswordInput?.error = null
        newPasswordInput?.error = null
        confirmPasswordInput?.error = null

        val newPasswordStr = newPasswordInput?.text.toString()
        val confirmPasswordStr = confirmPasswordInput?.text.toString()
        val oldPasswordStr = oldPasswordInput?.text.toString()

        // Starts as true and is cleared only in the final branch, after every check has passed.
        var cancel = true
        var errorText: String? = null
        var focusView: EditText? = null

        // The checks run in order and stop at the first failure, so at most one field shows an
        // error. The mismatch check runs only once all three fields are long enough. For example,
        // new "abcd" with confirm "abce" puts the mismatch error on the confirmation field.
        if (!isPasswordValid(oldPasswordStr)) {
            errorText = getString(R.string.error_invalid_password)
            focusView = oldPasswordInput
        } else if (!isPasswordValid(newPasswordStr)) {
            errorText = getString(R.string.error_invalid_password)
            focusView = newPasswordInput
        } else if (!isPasswordValid(confirmPasswordStr)) {
            errorText = getString(R.string.error_invalid_password)
            focusView = confirmPasswordInput
        } else if (newPasswordStr != confirmPasswordStr) {
            errorText = getString(R.string.error_incorrect_password_confirm)
            focusView = confirmPasswordInput
        } else {
            cancel = false
        }

        if (cancel) {
            focusView?.requestFocus()
            focusView?.error = errorText
        } else {
            // The form is hidden before the request goes out, so its fields and button cannot be
            // used until the reply restores it.
            showProgress(true)
            val req = AuthenticatedRequest.SetUserPassword(
                listOf(
                    "pass_old" to oldPasswordStr,
                    "pass_new" to newPasswordStr,
                    "pass_confirm" to confirmPasswordStr),
                requireActivity())

            req.execute { apiResponse, error -> onPasswordChanged(apiResponse, error) }
        }
    }

    private fun onPasswordChanged(apiResponse: FuelJson?, error: FuelError?) {
        // The reply can arrive after the fragment has been detached, and showProgress reads
        // resources, which needs an attached context.
        if (!isAdded) {
            return
        }

        showProgress(false)
        // If the request fails or returns no body, the form is only restored and no message is
        // shown.
        if (error == null && apiResponse != null) {
            if (NetworkCommand.util.isSuccess(apiResponse)) {
                Toast.makeText(context, R.string.notify_password_changed, Toast.LENGTH_LONG).show()
                oldPasswordInput?.setText(null)
                newPasswordInput?.setText(null)
                confirmPasswordInput?.setText(null)
            } else {
                oldPasswordInput?.error = NetworkCommand.util.getMessage(apiResponse)
                oldPasswordInput?.requestFocus()
            }
        }
    }

    private fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // Local copies let Kotlin smart-cast the mutable nullable fields to non-null inside the
        // block.
        val formLayout = formLayout
        val progressBar = progressBar
        if (formLayout != null && progressBar != null) {
            formLayout.visibility = if (show) View.GONE else View.VISIBLE
            // Visibility is set at once and set again when each fade ends. The end listeners read
            // the fields again instead of using the local copies.
            formLayout.animate().setDuration(shortAnimTime).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    this@SettingsPasswordFragment.formLayout!!.visibility = if (show) View.GONE else View.VISIBLE
                }
            })
            progressBar.visibility = if (show) View.VISIBLE else View.GONE
            progressBar.animate().setDuration(shortAnimTime).alpha((if (show) 1 else 0).toFloat()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    this@SettingsPasswordFragment.progressBar!!.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_password, container, false)
        progressBar = view.findViewById(R.id.progress_view)
        oldPasswordInput = view.findViewById(R.id.pass_old)
        newPasswordInput = view.findViewById(R.id.pass_new)
        confirmPasswordInput = view.findViewById(R.id.pass_confirm)
        formLayout = view.findViewById(R.id.form)
        // Only the confirmation field gets the editor-action listener, so Enter or Done in the
        // other two fields does not submit.
        view.findViewById<Button>(R.id.btn_save).setOnClickListener { view -> onSubmitClicked(view) }
        confirmPasswordInput?.setOnEditorActionListener { view, id, event -> onEditorAction(view, id, event) }

        return view
    }

    /**
     * Left empty because the screen comes from the layout inflated in onCreateView.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

    }
}
