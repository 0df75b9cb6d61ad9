/*
 * Resets a password in three steps, each a form section of which only one is visible: an email is
 * sent with requestReset, then a code with submitCode, and the last section shows the server's
 * reply. Each request shows progress until its callback, which either reports the error, advances
 * to the next step, or puts the server message on the input that was submitted. The visible step
 * is saved as 1, 2 or 3 and reapplied in onCreate after recreation.
 */
package com.landeren.www

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import ui.binding.ContactFormBinding
import app.ui.LoadingActivity

// Экран восстановления пароля по электронной почте
class ResetPasswordActivity : LoadingActivity() {
    private lateinit var binding: ContactFormBinding

    // Показывает шаг ввода email
    private fun showEmailStep() {
        // Each of the three show methods leaves exactly one section visible, which
        // onSaveInstanceState relies on to pick the step number.
        binding.firstSection.visibility = View.VISIBLE
        binding.secondSection.visibility = View.GONE
        binding.thirdSection.visibility = View.GONE
    }

    // Показывает шаг ввода кода восстановления
    private fun showCodeStep() {
        binding.firstSection.visibility = View.GONE
        binding.secondSection.visibility = View.VISIBLE
        binding.thirdSection.visibility = View.GONE
    }

    // Показывает последний шаг с результатом
    private fun showPasswordStep() {
        binding.firstSection.visibility = View.GONE
        binding.secondSection.visibility = View.GONE
        binding.thirdSection.visibility = View.VISIBLE
    }

    // Определяет текущий шаг и обработчики формы восстановления
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ContactFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setProgressBar(binding.progressBar)
        setFadeTarget(binding.scrollView)
        binding.cancelButton.setOnClickListener {
            requestReset()
        }
        binding.sendButton.setOnClickListener {
            submitCode()
        }
        // An action id of UNSPECIFIED (0) also covers the Enter key, which calls this on key-down
        // and again on key-up; only key-down sends. Returning true consumes the event.
        binding.phoneInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                if (event?.action != KeyEvent.ACTION_UP) requestReset()
                true
            } else false
        }
        binding.nameInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                if (event?.action != KeyEvent.ACTION_UP) submitCode()
                true
            } else false
        }

        // With no saved step nothing is called, so a fresh start keeps the layout's own section
        // visibility; an unknown number is ignored the same way.
        if (savedInstanceState?.containsKey("step") == true) {
            when (savedInstanceState.getInt("step")) {
                1 -> showEmailStep()
                2 -> showCodeStep()
                3 -> showPasswordStep()
            }
        }
    }

    // Запрашивает восстановление пароля по email
    private fun requestReset() {
        binding.phoneInput.error = null
        val email = binding.phoneInput.text.toString()
        // Only empty text or text without @ is rejected locally; x@y passes and the server decides
        // the rest.
        if (email.isEmpty() || !email.contains("@")) {
            binding.phoneInput.error = getString(R.string.invalidEmail)
            binding.phoneInput.requestFocus()
        } else {
            val command = AuthenticatedRequest.ForgotPassword(email, this)
            setLoading(true)
            command.execute { response, error ->
                setLoading(false)
                when {
                    error != null -> command.showError(error)
                    // Success moves to the code step; any other reply puts the server message on
                    // the email field.
                    NetworkCommand.util.isSuccess(response) -> showCodeStep()
                    else -> {
                        binding.phoneInput.requestFocus()
                        binding.phoneInput.error = NetworkCommand.util.getMessage(response)
                    }
                }
            }
        }
    }

    // Отправляет код пользователя для восстановления пароля
    private fun submitCode() {
        binding.nameInput.error = null
        val code = binding.nameInput.text.toString()
        // An empty code is ignored without an error or a request.
        if (code.isNotEmpty()) {
            val command = AuthenticatedRequest.ForgotPasswordComplete(code, this)
            setLoading(true)
            command.execute { response, error ->
                setLoading(false)
                when {
                    error != null -> command.showError(error)
                    NetworkCommand.util.isSuccess(response) -> {
                        // On success the server message becomes the final step's text before that
                        // section is shown.
                        binding.statusText.text = NetworkCommand.util.getMessage(response)
                        showPasswordStep()
                    }

                    else -> {
                        binding.nameInput.requestFocus()
                        binding.nameInput.error = NetworkCommand.util.getMessage(response)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Checks go in step order, so any state where neither of the first two sections is visible
        // is saved as 3.
        outState.putInt("step", when {
            binding.firstSection.visibility == View.VISIBLE -> 1
            binding.secondSection.visibility == View.VISIBLE -> 2
            else -> 3
        })
    }

    companion object ResetPasswordIntents {

        /**
         * Callers start the flow with this intent; no extras are set or read.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ResetPasswordActivity::class.java)
        }
    }
}
