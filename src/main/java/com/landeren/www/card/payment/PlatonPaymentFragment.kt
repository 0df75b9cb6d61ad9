/*
 * Lets the user type an amount for each payment field of the magazine, shows their sum with a
 * commission added, sends the payment request and shows the returned payment page in a web view
 * until an accepted or rejected address decides the outcome. The amounts live in the dynamically
 * built inputFields; savedSums carries them across recreation, and payTotal together with the
 * inherited sumPay and commission holds the figures last read from the views. proceedToPayment
 * sends whatever isPaymentReady last stored in those fields. The setStep overload switches between
 * loading, web view and result panels.
 */
package com.landeren.www.card.payment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.DigitsOnlyTextInputEditText
import com.landeren.www.NetworkCommand
import com.landeren.www.model.formatAsFloat
import com.google.android.material.textfield.TextInputLayout
import ui.binding.FragmentPaymentBinding
import host.PortmoneHost
import com.landeren.www.R
import java.io.Serializable
import kotlin.math.ceil
import kotlin.math.round

class PlatonPaymentFragment : MagazineFragment() {
    private var binding: FragmentPaymentBinding? = null
    /**
     * Filled by addPaymentFields in magazine field order; each field's tag is its payment code,
     * which keys both savedSums and the request's sums.
     */
    private val inputFields = mutableListOf<EditText>()
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = updateTotals()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    /**
     * Formatted sum without commission, taken from sumEntry by isPaymentReady and kept across
     * recreation under PAY_TOTAL_KEY.
     */
    private var payTotal: String = ""
    private val savedSums = HashMap<String, String>()

    override fun setStep(step: Step) {
        when (step) {
            Step.Creating -> {
                binding?.let {
                    it.webView.visibility = View.GONE
                    it.result.visibility = View.GONE
                    it.loadingView.visibility = View.VISIBLE
                }
            }

            Step.Paying -> {
                binding?.let {
                    it.webView.visibility = View.VISIBLE
                    it.result.visibility = View.GONE
                    it.loadingView.visibility = View.GONE
                }
            }

            Step.Finishing -> {
                binding?.let {
                    it.webView.visibility = View.GONE
                    it.result.visibility = View.GONE
                    it.loadingView.visibility = View.GONE
                }
            }

            Step.Finished -> {
                binding?.let {
                    it.webView.visibility = View.GONE
                    it.result.visibility = View.VISIBLE
                    it.loadingView.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        savedInstanceState?.takeIf { it.containsKey(PAY_TOTAL_KEY) }?.let { payTotal = it.getString(PAY_TOTAL_KEY) ?: "" }
        // Restored before addPaymentFields runs, because that method seeds each new field from
        // savedSums.
        savedInstanceState?.takeIf { it.containsKey(SUMS_KEY) }?.let {
            val sums = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(SUMS_KEY, Serializable::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(SUMS_KEY)
            }
            @Suppress("UNCHECKED_CAST")
            savedSums.putAll(sums as HashMap<String, String>)
        }
        binding = FragmentPaymentBinding.inflate(inflater, container, false)
        val root = binding!!.root
        addPaymentFields()

        // A null card, account or balance counts as 0, so the balance row only appears for a
        // positive balance.
        if ((card?.accountData?.saldo ?: 0.0) > 0) {
            binding?.saldoEntry?.value = card!!.accountData!!.saldo!!.toString()
            binding?.saldoEntry?.visibility = View.VISIBLE
        }

        if (inputFields.isNotEmpty()) {
            inputFields.last().setOnEditorActionListener { _, actionId, event ->
                when (actionId) {
                    EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_DONE -> {
                        // The Enter key calls this on key-down and again on key-up; only key-down pays.
                        if (event?.action != KeyEvent.ACTION_UP) startPayment()
                        true
                    }

                    else -> false
                }
            }
        }

        binding?.webView?.apply {
            // JavaScript must be on for the javascript: address that proceedToPayment loads to
            // run.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PaymentWebViewClient()
            webChromeClient = WebChromeClient()
        }

        binding?.payButton?.setOnClickListener {
            startPayment()
        }

        (activity as? PortmoneHost)?.apply {
            binding?.let { bindPortmoneViews(it.platonForm, it.platonProgress) }
        }

        resultView = binding!!.result
        fullTextView = binding!!.fullText
        introView = binding!!.intro

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later callbacks reach the views only through binding?., so after this they change
        // nothing.
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PAY_TOTAL_KEY, payTotal)
        // Rebuilt from the live fields so that removed fields leave no stale entries.
        savedSums.clear()
        inputFields.forEach { savedSums[it.tag.toString()] = it.text.toString() }
        outState.putSerializable(SUMS_KEY, savedSums)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // During addPaymentFields each setText fires the watcher before its field joins
        // inputFields, so that field is left out of the sum; this call totals all fields once they
        // exist.
        updateTotals()
    }

    override fun handleBackPress(): Boolean {
        val webView = binding?.webView
        // Steps back through the payment page's history first; false leaves the back press to the
        // caller.
        if (webView != null && webView.visibility == View.VISIBLE && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun proceedToPayment() {
        // Quietly does nothing until card, magazine, order id and total are all known.
        if (card == null || magazine == null || siteOrderId == null || sumPay == null) return

        val sums = mutableMapOf<String, String>()
        inputFields.forEach {
            // Empty fields are sent as empty strings under service_type_<code>.
            sums["service_type_${it.tag}"] = it.text.toString()
        }

        val request = AuthenticatedRequest.MakePlatonPayment(
            card!!.id,
            siteOrderId!!,
            payTotal,
            sumPay!!,
            commission,
            sums,
            requireContext()
        )
        setLoading(true)
        request.execute { response, error ->
            if (isAdded) {
                setLoading(false)
                if (error == null) {
                    if (NetworkCommand.util.isSuccess(response)) {
                        if (response!!.obj().has("message")) {
                            // Write the returned markup into the web view
                            val data = response.obj().optString("message").toByteArray(Charsets.UTF_8)
                            // Base64 keeps quotes in the markup from ending the single-quoted
                            // JavaScript literal; atob decodes it in the page and document.write
                            // puts it into the page.
                            val encoded = Base64.encodeToString(data, Base64.DEFAULT)
                            val html = "javascript:var data = '$encoded';document.write(atob(data));"
                            binding?.webView?.loadUrl(html)
                        } else Toast.makeText(
                            activity, NetworkCommand.util.getMessage(response), Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            activity, NetworkCommand.util.getMessage(response), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    override fun isPaymentReady(): Boolean {
        // Reads the three computed entries into the fields that proceedToPayment sends; with no
        // view it reports not ready.
        binding?.let {
            commission = it.commissionEntry.value ?: ""
            sumPay = it.totalEntry.value
            payTotal = it.sumEntry.value ?: ""

            // The total must be more than 1: "1.00" is refused, "1.03" passes.
            if (sumPay.isNullOrEmpty() || sumPay!!.toFloat() <= 1) {
                Toast.makeText(context, R.string.invalidPaymentSum, Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }
        return false
    }

    private fun addPaymentFields() {
        // Add an input field for each payment field of the magazine, dropping those of an earlier view
        inputFields.clear()
        // One input per (name, code) pair; inputFields is cleared above so a recreated view does
        // not keep fields of the destroyed one.
        magazine?.paydata?.fields?.forEach { (paymentName, paymentCode) ->
            DigitsOnlyTextInputEditText(requireContext()).apply {

                this.hint = paymentName
                addTextChangedListener(textWatcher)
                tag = paymentCode
                setText(savedSums[paymentCode] ?: "")
                // A generated id lets labelFor below point the layout at this field.
                id = View.generateViewId()
                val field = TextInputLayout(requireContext()).also { it.addView(this) }
                field.contentDescription = paymentName
                binding?.fieldsContainer?.addView(field)
                // The container assigns layout params on addView, so width and height are set only
                // after the field is added.
                field.layoutParams.width = MATCH_PARENT
                field.layoutParams.height = WRAP_CONTENT
                layoutParams.width = MATCH_PARENT
                layoutParams.height = WRAP_CONTENT
                inputFields.add(this)
                field.labelFor = this.id
            }
        }
    }

    private fun updateTotals() {
        var sum = 0.0
        inputFields.forEach {
            if (it.text.isNotEmpty()) {
                // Text that does not parse as a number adds nothing.
                sum += it.text.toString().toDoubleOrNull() ?: 0.0
            }
        }
        // The added sum is rounded to whole kopecks, so that no fraction left by adding doubles is
        // rounded up below.
        val sumPay = round(sum * 100) / 100
        // Gross up the sum by the 2.75% commission
        val sumTotal = sumPay / 0.9725
        // Example: fields 10 and 5.5 give sumPay 15.5; 15.5 / 0.9725 = 15.9383…, rounded up to
        // 15.94, so the commission shown is 15.94 − 15.50, that is 0.44.
        binding?.let {
            val strSumPay = sumPay.toString().formatAsFloat(2)
            val strSumTotal = sumTotal.roundUp().formatAsFloat(2)
            it.sumEntry.value = strSumPay
            it.totalEntry.value = strSumTotal
            it.commissionEntry.value = (strSumTotal.toDouble() - strSumPay.toDouble()).toString().formatAsFloat(2)
        }
    }

    /**
     * Rounds up to the next hundredth, so the grossed-up total never falls below the exact amount:
     * 15.9383 becomes 15.94.
     */
    private fun Double.roundUp(): String {
        val scaled = this * 100.0
        return (ceil(scaled) / 100.0).toString()
    }

    /**
     * Links with an http or https scheme load inside the web view; any other scheme, or a missing
     * address, returns true so the web view does not load it.
     */
    private inner class PaymentWebViewClient : WebViewClient() {
        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val uri = url?.let { Uri.parse(it) };
            return uri?.scheme?.startsWith("http")?.not() ?: true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return request?.url?.scheme?.startsWith("http")?.not() ?: true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // These address fragments decide the outcome; stopLoading keeps the marker page from
            // being shown once finishPayment has taken over.
            if (url?.contains("payment/platon_accepted") == true) {
                paymentSuccessful = true
                finishPayment()
                view?.stopLoading()
            } else if (url?.contains("payment/platon_rejected") == true) {
                paymentSuccessful = false
                finishPayment()
                view?.stopLoading()
            }
        }
    }

    companion object {
        /**
         * Bundle keys for payTotal and savedSums in onSaveInstanceState and onCreateView.
         */
        private const val PAY_TOTAL_KEY = "arg_pay_total"
        private const val SUMS_KEY = "arg_sums"
    }
}
