package com.landeren.www.card.payment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import ui.binding.WebViewBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import host.PortmoneHost
import com.landeren.www.R

open class PortmonePaymentFragment : MagazineFragment() {
    /**
     * Declared inner so it can set the fragment's paymentSuccessful and call finishPayment;
     * subclasses can override it through createWebViewClient.
     */
    open inner class PortmoneWebViewClient : WebViewClient() {
        // Only http(s) pages are loaded inside the WebView; other schemes are blocked. A blocked link
        // never reaches onPageStarted, so the app's success and failure links are handed to it here.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return if (request?.url?.scheme?.startsWith("http") == true) {
                false
            } else {
                onPageStarted(view, request?.url?.toString(), null)
                true
            }
        }

        /**
         * Older overload, used by Android versions that do not call the request-based variant, so
         * both paths apply the same http-only rule.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null or unparsable url has no scheme, so it is blocked and forwarded with a url
            // that matches neither result link.
            return if (url?.let { Uri.parse(it) }?.scheme?.startsWith("http") == true) {
                false
            } else {
                onPageStarted(view, url, null)
                true
            }
        }

        /**
         * Matches whole strings only, so a result link with extra query parameters is treated as
         * an ordinary page; stopLoading halts the WebView's attempt to open the custom scheme.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            when {
                url == "abon://portmone_success" -> {
                    paymentSuccessful = true
                    finishPayment()
                    view?.stopLoading()
                }

                url == "abon://portmone_reject" -> {
                    paymentSuccessful = false
                    finishPayment()
                    view?.stopLoading()
                }
            }
        }

    }

    /**
     * Non-null only between onCreateView and onDestroyView, which keeps the fragment from holding
     * views after they are destroyed.
     */
    private var _binding: WebViewBinding? = null

    protected val binding: WebViewBinding?
        get() = _binding

    /**
     * Each saldo service becomes one TextView reading "service: saldo", for example "Water: 12.5";
     * with no services the container is hidden.
     */
    private fun showServiceBalances() {
        if ((card?.saldoServices?.size ?: 0) > 0) {
            binding?.container?.visibility = View.VISIBLE
            card!!.saldoServices!!.forEach {
                val view = TextView(context)
                view.text = "${it.service}: ${it.saldo}"
                binding?.container?.addView(view)
            }
        } else binding?.container?.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = WebViewBinding.inflate(inflater, container, false)
        _binding = binding
        val root = binding.root
        // Balance of the magazine's service, falling back to the account balance
        val saldo = magazine?.serviceId?.let { card?.saldoServices?.getByServiceId(it.toInt())?.saldo }
            ?: card?.accountData?.saldo ?: 0.0
        // A zero or negative balance leaves the field empty; 150.0 is shown as "150.0".
        if (saldo > 0) binding.inputField.setText("$saldo")
        with(binding) {
            inputField.setOnEditorActionListener { _, actionId, event ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                        // The Enter key calls this on key-down and again on key-up; only key-down pays.
                        if (event?.action != KeyEvent.ACTION_UP) startPayment()
                        true
                    }

                    else -> false
                }
            }

            with(webView) {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                this.webViewClient = createWebViewClient()
                webChromeClient = WebChromeClient()
            }
            actionButton.setOnClickListener { startPayment() }

            (activity as? PortmoneHost)?.bindPortmoneViews(portmoneForm, portmoneProgress)
            // Hands the inherited result, title and intro fields the views of this layout.
            resultView = statusText
            fullTextView = titleText
            introView = subtitleText
        }
        showServiceBalances()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // Navigates back inside the payment page when possible.
    override fun handleBackPress(): Boolean {
        val webView = binding?.webView
        // A hidden WebView is never navigated, so Back leaves the payment screen instead.
        return if (webView?.visibility == View.VISIBLE && webView.canGoBack()) {
            webView.goBack()
            true
        } else false
    }

    /**
     * Builds a JavaScript object literal of form fields and loads it as a javascript: URL, which
     * runs in the current page. With sumPayField "amount" and sumPay "150", the first pair is
     * amount: '150'. The script posts each pair as a text input to magazine.link and then removes
     * the form.
     */
    override fun proceedToPayment() {
        magazine?.paydata?.let { data ->
            try {
                var command =
                    "${data.sumPayField}: '${sumPay}', ${data.orderField}: '${siteOrderId}'"
                // These two fields tell the payment page where to go after payment; onPageStarted
                // recognises exactly these links.
                command += ", success_url:'abon://portmone_success', failure_url: 'abon://portmone_reject'"
                data.fields?.entries?.forEach {
                    command += ", ${it.key}: '${it.value}'"
                }

                val javascript =
                    "javascript:var to = '${magazine!!.link}';" +
                            "var p = { $command };" +
                            "var myForm = document.createElement('form');" +
                            "myForm.method='post' ;" +
                            "myForm.action = to;" +
                            "for (var k in p) {" +
                            "var myInput = document.createElement('input') ;" +
                            "myInput.setAttribute('type', 'text');" +
                            "myInput.setAttribute('name', k) ;" +
                            "myInput.setAttribute('value', p[k]);" +
                            "myForm.appendChild(myInput) ;" +
                            "}" +
                            "document.body.appendChild(myForm) ;" +
                            "myForm.submit() ;" +
                            "document.body.removeChild(myForm) ;"

                binding?.webView?.loadUrl(javascript)
            } catch (e: Throwable) {
                // A failure is only recorded, so no form is posted and the step stays as it was.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Also resets commission to "0" and stores the typed text in sumPay before validating it.
     * Empty and non-numeric text counts as 0, so "abc" and "1" are rejected and "1.5" passes.
     */
    override fun isPaymentReady(): Boolean {
        val inputView = binding?.inputField ?: return false
        commission = "0"
        sumPay = inputView.text.toString()
        if (sumPay.isNullOrEmpty() || (sumPay!!.toFloatOrNull() ?: 0f) <= 1f) {
            inputView.error = resources.getString(R.string.invalid_amount)
            inputView.requestFocus()
            return false
        }
        return true
    }

    /**
     * Each step shows at most one of the three views: the form while Creating, the WebView while
     * Paying, nothing while Finishing and the status text when Finished.
     */
    override fun setStep(step: Step) {
        val binding = binding ?: return
        when (step) {
            Step.Creating -> {
                binding.webView.visibility = View.GONE
                binding.statusText.visibility = View.GONE
                binding.scrollView.visibility = View.VISIBLE
            }

            Step.Paying -> {
                binding.webView.visibility = View.VISIBLE
                binding.statusText.visibility = View.GONE
                binding.scrollView.visibility = View.GONE
            }

            Step.Finishing -> {
                binding.webView.visibility = View.GONE
                binding.statusText.visibility = View.GONE
                binding.scrollView.visibility = View.GONE
            }

            Step.Finished -> {
                binding.webView.visibility = View.GONE
                binding.statusText.visibility = View.VISIBLE
                binding.scrollView.visibility = View.GONE
            }
        }
    }

    /**
     * Open so subclasses can supply a different client that keeps the result-link handling by
     * extending PortmoneWebViewClient.
     */
    protected open fun createWebViewClient(): WebViewClient = PortmoneWebViewClient()

    companion object
}
