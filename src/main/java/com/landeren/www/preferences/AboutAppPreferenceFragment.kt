/*
 * Shows an about card whose title opens the license text and whose subtitle opens the privacy
 * text, each in a dialog. The first tap on either one fetches the text through GetLicense or
 * GetPrivacy while a progress bar shows. The result is kept in a field, shown in a
 * TextDialogFragment and reused by later taps. Both texts are written to the saved state and read
 * back in onCreateView, so a recreated fragment shows them without fetching again. Fetch callbacks
 * go through companion functions that first check that the fragment is still added.
 */
package com.landeren.www.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.landeren.www.R
import com.landeren.www.AuthenticatedRequest.GetLicense
import com.landeren.www.AuthenticatedRequest.GetPrivacy
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.binding.CardItemBinding

class AboutAppPreferenceFragment : PreferenceFragmentBase() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null while no view exists.
     */
    private var binding: CardItemBinding? = null
    private lateinit var progressBar: ProgressBar

    /**
     * Null until the first fetch succeeds or a saved state restores it; while it is null, the next
     * tap fetches instead of showing.
     */
    private var license: Spanned? = null
    private var privacy: Spanned? = null

    /**
     * Shows a Spanned text in a plain alert with one OK button; the text travels in the arguments
     * bundle under arg_text, so it survives recreation of the dialog.
     */
    class TextDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val text = arguments?.getCharSequence("arg_text") as Spanned
            return AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        }

        companion object {
            fun newInstance(text: Spanned): TextDialogFragment {
                return TextDialogFragment().apply {
                    arguments = bundleOf("arg_text" to text)
                }
            }
        }
    }

    /**
     * Any failure from showing the dialog is sent to Crashlytics instead of ending the app.
     */
    private fun showDialog(text: Spanned) {
        try {
            TextDialogFragment.newInstance(text).show(childFragmentManager, "AboutAppPreferenceFragment")
        } catch (throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }

    private fun showLicense() {
        license?.let { showDialog(it) }
    }

    private fun showPrivacy() {
        privacy?.let { showDialog(it) }
    }

    private fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The progress bar stays visible until storeLicense or onLicenseError hides it.
     */
    private fun loadLicense() {
        val context = requireActivity()
        val request = GetLicense(context)

        setProgressVisible(true)

        request.fetch({ text -> storeLicense(this, text) }, { onLicenseError(this) })
    }

    private fun loadPrivacy() {
        val context = requireActivity()
        val request = GetPrivacy(context)

        setProgressVisible(true)

        request.fetch({ text -> storePrivacy(this, text) }, { onPrivacyError(this) })
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Restores the texts saved in onSaveInstanceState before the view is built, so a tap after
        // recreation shows the cached text; a key that was saved with a null value leaves the
        // field null.
        savedInstanceState?.takeIf { it.containsKey("license") }?.let {
            license = it.getCharSequence("license") as Spanned?
        }
        savedInstanceState?.takeIf { it.containsKey("privacy") }?.let {
            privacy = it.getCharSequence("privacy") as Spanned?
        }

        val binding = CardItemBinding.inflate(inflater, container, false).also { this.binding = it }

        binding.card.value = "1.4.7"

        binding.titleView.setOnClickListener {
            onLicenseClicked(this@AboutAppPreferenceFragment, it)
        }

        binding.subtitleView.setOnClickListener {
            onPrivacyClicked(this@AboutAppPreferenceFragment, it)
        }

        progressBar = binding.progressBar

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("privacy", privacy)
        outState.putCharSequence("license", license)
    }

    companion object {
        /**
         * Returns early if the fragment was removed before the reply came, since its view and
         * activity may be gone; otherwise it hides the progress bar, caches the text and opens it.
         */
        private fun storeLicense(fragment: AboutAppPreferenceFragment, text: Spanned) {
            if (!fragment.isAdded) return

            fragment.setProgressVisible(false)
            fragment.license = text
            fragment.showLicense()
        }

        private fun onLicenseError(fragment: AboutAppPreferenceFragment) {
            if (!fragment.isAdded) return

            fragment.setProgressVisible(false)

            Toast.makeText(fragment.activity, R.string.license_load_error, Toast.LENGTH_LONG).show()
        }

        private fun storePrivacy(fragment: AboutAppPreferenceFragment, text: Spanned) {
            if (!fragment.isAdded) return

            fragment.setProgressVisible(false)
            fragment.privacy = text
            fragment.showPrivacy()

        }

        private fun onPrivacyError(fragment: AboutAppPreferenceFragment) {
            if (!fragment.isAdded) return

            fragment.setProgressVisible(false)

            Toast.makeText(fragment.activity, R.string.privacy_load_error, Toast.LENGTH_LONG).show()
        }

        /**
         * With no cached text this starts a fetch that opens the dialog on success; with a cached
         * text it opens the dialog at once.
         */
        private fun onLicenseClicked(fragment: AboutAppPreferenceFragment, view: View) {
            if (fragment.license == null) {
                fragment.loadLicense()
            } else {
                fragment.showLicense()
            }
        }

        private fun onPrivacyClicked(fragment: AboutAppPreferenceFragment, view: View) {
            if (fragment.privacy == null) {
                fragment.loadPrivacy()
            } else {
                fragment.showPrivacy()
            }
        }
    }
}
