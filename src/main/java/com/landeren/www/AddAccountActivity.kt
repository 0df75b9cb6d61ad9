/*
 * Shows a form for adding an account: an organization picker fragment, plus name and number fields
 * that are submitted by the button or by Enter/Done on the name field. submit reads the selected
 * organization and both fields, marking each empty field inline. It sends an
 * AuthenticatedRequest.AddAccount, with loading turned on, only when the organization, both fields
 * and a service are all present. handleResult turns loading off. On a successful response it shows
 * a toast, sets RESULT_OK and finishes; otherwise it shows the response's message as an error on
 * the number field.
 */
package com.landeren.www

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.core.FuelError
import ui.binding.AddAccountFormBinding
import app.ui.LoadingActivity

class AddAccountActivity : LoadingActivity() {
    
    private lateinit var binding: AddAccountFormBinding
    /**
     * Holds either the fragment restored into the container or one newly added in onCreate; submit
     * treats null as "no organization".
     */
    private var accountFragment: OrganizationsFragment? = null

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, AddAccountActivity::class.java)
        }
    }

    /**
     * Returns the text as typed. When it is empty, the method also focuses the field and sets an
     * error, but callers must still check for emptiness themselves.
     */
    private fun readName(): String {
        binding.secondInput.error = null
        return binding.secondInput.text.toString().also {
            if (it.isEmpty()) {
                binding.secondInput.requestFocus()
                binding.secondInput.error = getString(R.string.enterAccountName)
            }
        }
    }

    private fun readNumber(): String {
        binding.inputField.error = null
        return binding.inputField.text.toString().also {
            if (it.isEmpty()) {
                binding.inputField.requestFocus()
                binding.inputField.error = getString(R.string.emptyAccount)
            }
        }
    }

    /**
     * Both fields are read before anything is checked, so every empty field shows its error in the
     * same tap, not one per attempt.
     */
    private fun submit() {
        val organization = accountFragment?.selectedOrganizationId()
        val name = readName()
        val number = readNumber()

        organization?.let { orgId ->
            if (name.isNotEmpty() && number.isNotEmpty()) {
                accountFragment?.selectedServiceId()?.let { serviceId ->
                    AuthenticatedRequest.AddAccount(
                            orgId, serviceId, number, name, this
                    ).also { command ->
                        setLoading(true)
                        command.execute { result, error ->
                            handleResult(result, error)
                        }
                    }
                }
            }
        } ?: run {
            // Reached only when no organization is selected, whatever the state of the two fields.
            accountFragment?.view?.requestFocus()
            Toast.makeText(this, R.string.orgRequired, Toast.LENGTH_LONG).show()
        }

    }

    private fun handleResult(
            response: FuelJson?,
            error: FuelError?
    ) {
        // Loading is switched off for every outcome, including a non-null error, which leaves the
        // form without a message.
        setLoading(false)

        if (error == null) {
            if (NetworkCommand.util.isSuccess(response)) {
                Toast.makeText(this, R.string.addSuccess, Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                binding.inputField.requestFocus()
                binding.inputField.error = NetworkCommand.util.getMessage(response)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AddAccountFormBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setFadeTarget(binding.scrollView)
        setProgressBar(binding.progressBar)

        // After recreation the fragment manager has already restored the fragment into the
        // container, so it is reused rather than a second one being added.
        supportFragmentManager.findFragmentById(R.id.fragmentContainer).also {
            accountFragment = it as? OrganizationsFragment ?: OrganizationsFragment.newInstance(
                    true, true
            ).also { fragment ->
                supportFragmentManager.beginTransaction().add(
                        R.id.fragmentContainer, fragment
                ).commit()
            }
        }

        binding.submitButton.setOnClickListener {
            submit()
        }

        binding.secondInput.setOnEditorActionListener { _, actionId, event ->
            // The Enter key calls this on key-down and again on key-up; only key-down submits.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                if (event?.action != KeyEvent.ACTION_UP) submit()
                return@setOnEditorActionListener true
            }
            // Other editor actions return false so the framework's default handling still applies.
            return@setOnEditorActionListener false
        }
    }
}
