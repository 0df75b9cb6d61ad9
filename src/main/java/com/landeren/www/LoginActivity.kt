/*
 * Collects an email and password, checks them locally, then sends a login request; on success it
 * saves the session, sets RESULT_OK and finishes. Registration is launched for a result, and the
 * email and password it returns are copied into the form. Other views open password reset or send
 * a feedback request. The progress bar and scroll view are registered with LoadingActivity, and
 * its setLoading is switched on and off around the login request.
 */
package com.landeren.www

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContracts
import app.ui.LoadingActivity
import ui.binding.FormBinding

class LoginActivity : LoadingActivity() {
    private lateinit var binding: FormBinding
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback reads binding, which onCreate has already set by then.
     */
    private val registerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data

            binding.editText.setText(RegisterActivity.getEmail(data))
            binding.secondEditText.setText(RegisterActivity.getPassword(data))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FormBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setProgressBar(binding.progressBar)
        setFadeTarget(binding.scrollView)

        binding.secondEditText.setOnEditorActionListener { _, id, event ->
            // The Enter key calls this on key-down and again on key-up; only key-down logs in.
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                if (event?.action != KeyEvent.ACTION_UP) attemptLogin()
                true
            } else false
        }
        binding.submitButton.setOnClickListener { openRegister() }
        binding.actionButton.setOnClickListener { attemptLogin() }
        binding.titleView.setOnClickListener {
            // Sends a feedback request and discards both its response and any error.
            AuthenticatedRequest.Feedback(this).execute { _, _ -> }
        }
        binding.subtitleView.setOnClickListener { openResetPassword() }
    }

    private fun openRegister() {
        registerLauncher.launch(RegisterActivity.createIntent(this))
    }

    private fun openResetPassword() {
        startActivity(ResetPasswordActivity.createIntent(this))
    }

    private fun attemptLogin() {
        binding.editText.error = null
        binding.secondEditText.error = null

        val email = binding.editText.text.toString()
        val password = binding.secondEditText.text.toString()
        var focusView: View? = null
        var cancel = false

        // The password is checked before the email, so when both fail the email field takes focus,
        // though both fields still show their errors.
        if (!isValidPassword(password)) {
            binding.secondEditText.error = getString(R.string.errorInvalidPassword)
            focusView = binding.secondEditText
            cancel = true
        }

        // For example, an empty email gets errorFieldRequired, while "user" gets
        // errorInvalidEmail.
        if (TextUtils.isEmpty(email)) {
            binding.editText.error = getString(R.string.errorFieldRequired)
            focusView = binding.editText
            cancel = true
        } else if (!isValidEmail(email)) {
            binding.editText.error = getString(R.string.errorInvalidEmail)
            focusView = binding.editText
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            setLoading(true)

            val login = AuthenticatedRequest.Login(email, password, this)

            login.execute { response, e ->
                setLoading(false)

                when {
                    e != null -> login.showError(e)
                    NetworkCommand.util.isSuccess(response) -> {
                        // The non-null assertion relies on isSuccess having accepted this
                        // response.
                        login.saveSession(response!!)

                        setResult(RESULT_OK)

                        finish()
                    }
                    else -> {
                        binding.editText.requestFocus()
                        binding.editText.error = NetworkCommand.util.getMessage(response)
                    }
                }
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        // Only looks for an "@" anywhere in the text, so "a@" passes.
        return email.contains("@")
    }

    private fun isValidPassword(password: String): Boolean {
        // Needs at least four characters, so "abc" fails and "abcd" passes.
        return password.length >= 4
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }
}
