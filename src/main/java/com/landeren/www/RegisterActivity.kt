/*
 * Registers an account: inputs are checked locally in a fixed order, then sent as one registration
 * request, and on success the email and password go back to the caller as the activity result. The
 * submit button works only while the agreement checkbox is ticked. The license text is fetched on
 * the first tap of its link, cached in a field and carried across recreation in the saved bundle.
 * The companion builds the launch intent and reads the result extras.
 */
package com.landeren.www

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.widget.Toast
import ui.binding.SettingsFormBinding
import com.github.kittinunf.fuel.core.FuelError
import app.ui.LoadingActivity

// Экран регистрации аккаунта
class RegisterActivity : LoadingActivity() {
    private lateinit var binding: SettingsFormBinding

    /**
     * Null until the first successful fetch; once set, later taps show it without a new request,
     * and onSaveInstanceState writes it only when non-null, so a missing key on restore means it
     * was never loaded.
     */
    private var license: Spanned? = null

    // Проверяет набранные данные и запускает регистрацию
    private fun validateForm() {
        // Old errors are cleared first so only the field that fails on this attempt keeps a
        // message.
        binding.firstInput.error = null
        binding.fourthInput.error = null
        binding.fifthInput.error = null

        val email = binding.firstInput.text.toString()
        val password = binding.fourthInput.text.toString()
        val confirmPassword = binding.fifthInput.text.toString()

        // Branches are tried top to bottom and only the first failure is reported; for example,
        // email a@b with password abc passes both email checks and stops at the password rule, so
        // the confirmation is never compared.
        when {
            email.isEmpty() -> {
                binding.firstInput.error = getString(R.string.emailRequired)
                binding.firstInput.requestFocus()
            }

            !email.isValidEmail() -> {
                binding.firstInput.error = getString(R.string.invalidEmail)
                binding.firstInput.requestFocus()
            }

            !password.isValidPassword() -> {
                binding.fourthInput.error = getString(R.string.invalidPassword)
                binding.fourthInput.requestFocus()
            }

            password != confirmPassword -> {
                binding.fifthInput.error = getString(R.string.passwordsDoNotMatch)
                binding.fifthInput.requestFocus()
            }

            else -> submitRegistration()
        }
    }

    // Отправляет регистрационные данные и после успеха возвращает email с паролем вызывающему экрану
    private fun submitRegistration() {
        // The progress state set here is cleared as the first step of the callback, whatever the
        // outcome.
        setLoading(true)
        val email = binding.firstInput.text.toString()
        val password = binding.fourthInput.text.toString()

        val request = AuthenticatedRequest.Register(
            email,
            password,
            binding.fifthInput.text.toString(),
            binding.secondInput.text.toString(),
            binding.thirdInput.text.toString(),
            binding.sixthInput.text.toString(),
            this
        )
        request.execute { response, error ->
            setLoading(false)
            when {
                error != null -> request.showError(error)
                NetworkCommand.util.isSuccess(response) && !isFinishing -> {
                    AlertDialog.Builder(this).setTitle(R.string.registrationSuccessTitle)
                        .setMessage(R.string.registrationSuccessMessage)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            finish()
                        }
                        .show()
                    // The result is set while the dialog is still open, so it is in place before
                    // the OK button calls finish; the caller reads it through getEmail and
                    // getPassword.
                    val result = Intent()
                    result.putExtra("email", binding.firstInput.text.toString())
                    result.putExtra("password", binding.fourthInput.text.toString())
                    setResult(RESULT_OK, result)
                }

                else -> {
                    // A server message is shown on the email field; without one a generic toast is
                    // used instead.
                    val message = NetworkCommand.util.getMessage(response)
                    if (message != null) {
                        binding.firstInput.requestFocus()
                        binding.firstInput.error = message
                    } else Toast.makeText(this, R.string.registrationFailed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Настраивает экран регистрации и обработчики лицензии
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setProgressBar(binding.progressBar)
        setFadeTarget(binding.scrollView)

        // Restores a license fetched before recreation so the dialog can open without another
        // request.
        if (savedInstanceState?.containsKey("license") == true) {
            license = savedInstanceState.getCharSequence("license") as Spanned
        }

        binding.confirmButton.setOnClickListener {
            validateForm()
        }
        binding.checkBox.setOnClickListener {
            updateSubmitButton()
        }
        binding.textView.setOnClickListener {
            if (license == null) {
                loadLicense()
            } else {
                showLicenseDialog()
            }
        }
        updateSubmitButton()
    }

    // Загружает лицензию и показывает её
    private fun loadLicense() {
        val request = AuthenticatedRequest.GetLicense(this)
        setLoading(true)
        // Both callbacks skip all UI work, including hiding the progress, once the activity is
        // finishing; on success the text is cached in license before the dialog reads it.
        request.fetch({
            if (!isFinishing) {
                setLoading(false)
                license = it
                showLicenseDialog()
            }
        }, {
            if (!isFinishing) {
                setLoading(false)
                Toast.makeText(this, R.string.licenseLoadFailed, Toast.LENGTH_LONG).show()
            }
        })
    }

    // Email считается корректным, если содержит "@"
    private fun String.isValidEmail(): Boolean = contains("@")

    /**
     * A password needs at least four characters: abcd passes, abc fails.
     */
    private fun String.isValidPassword(): Boolean = length >= 4

    // Показывает окно лицензии
    private fun showLicenseDialog() {
        AlertDialog.Builder(this).setMessage(license)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    // Включает кнопку только при согласии
    private fun updateSubmitButton() {
        // Clickable and enabled both follow the checkbox, so an unticked box keeps validateForm
        // from running at all.
        binding.confirmButton.isClickable = binding.checkBox.isChecked
        binding.confirmButton.isEnabled = binding.confirmButton.isClickable
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The framework restores the checkbox's checked state in super, after onCreate has run, so
        // the button is recomputed here to match it.
        updateSubmitButton()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (license != null) outState.putCharSequence("license", license)
    }

    companion object RegisterIntents {
        /**
         * Reads the extras written on successful registration; the keys must match those used in
         * submitRegistration, and a null intent gives null.
         */
        fun getEmail(intent: Intent?): String? {
            return intent?.getStringExtra("email")
        }

        fun getPassword(intent: Intent?): String? {
            return intent?.getStringExtra("password")
        }

        fun createIntent(context: Context): Intent {
            return Intent(context, RegisterActivity::class.java)
        }
    }
}
