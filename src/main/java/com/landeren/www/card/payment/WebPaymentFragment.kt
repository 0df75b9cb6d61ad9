/*
 * A PortmonePaymentFragment variant that pays through an HTML page the server returns.
 * proceedToPayment asks for that page for the current order and writes it into the web view. Its
 * web view client watches for a navigation to an accepted URL. It then calls checkOrderStatus,
 * which asks the server for the order status, sets paymentSuccessful and hands control to
 * finishPayment in MagazineFragment.
 */
package com.landeren.www.card.payment

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.landeren.www.R
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand.util

class WebPaymentFragment : PortmonePaymentFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The subtitle shows this variant's own icon on top.
        binding?.subtitleText?.also {
            it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon, 0, 0)
        }
        return view
    }

    override fun createWebViewClient(): WebViewClient {
        return PaymentWebViewClient()
    }

    /**
     * Runs only when card, magazine, order id and sum are all present. A success carrying message
     * loads that page, and other server answers show a toast.
     */
    override fun proceedToPayment() {
        val card = card
        val magazine = magazine
        val orderId = siteOrderId
        val sumPay = sumPay
        if (card != null && magazine != null && orderId != null && sumPay != null) {
            AuthenticatedRequest.MakeOshadPayment(card.id, orderId, sumPay, requireContext())
                .also { setLoading(true) }
                .execute { res, err ->
                    if (!isAdded) {return@execute}
                    setLoading(false)
                    if (err == null) {
                        if (util.isSuccess(res)) {
                            if (res!!.obj().has("message")) {
                                // The page text is turned into UTF-8 bytes and Base64-encoded, and
                                // atob decodes it inside the web view.
                                val page = Base64.encodeToString(
                                    res.obj().optString("message")
                                        .toByteArray(Charsets.UTF_8),
                                    Base64.DEFAULT
                                )
                                // Writes the returned HTML page into the web view
                                val pageUrl = "javascript:var data = '$page';" +
                                    "document.write(atob(data));"
                                binding?.webView?.loadUrl(pageUrl)
                            } else {
                                Toast.makeText(activity, util.getMessage(res), Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(activity, util.getMessage(res), Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }
    }

    /**
     * The flag is cleared first, so a failed request or a missing message counts as unpaid. Only
     * the exact string "1" counts as paid, so "0" or "true" give false. finishPayment runs after
     * every response.
     */
    private fun checkOrderStatus() {
        paymentSuccessful = false
        siteOrderId?.also { orderId ->
            val activity = activity
            if (activity != null) {
                AuthenticatedRequest.CheckPaymentStatus(orderId, activity)
                    .also { setLoading(true) }
                    .execute { res, err ->
                        if (!isAdded) {return@execute}
                        setLoading(false)
                        val requestSuccess = err == null && util.isSuccess(res)
                        if (requestSuccess) {
                            if (res!!.obj().has("message")) {
                                paymentSuccessful = res.obj().optString("message") == "1"
                            }
                        }
                        finishPayment()
                    }
            }
        }
    }

    inner class PaymentWebViewClient : ResponseWebViewClient() {
        /**
         * Matched anywhere in the URL, so any page whose address contains this part ends the
         * payment.
         */
        private val acceptedUrlPart = "payment/oshad_accepted"

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (url?.contains(acceptedUrlPart) == true) {
                checkOrderStatus()
                // Loading stops once the status check has been started, so the accepted page
                // itself is not shown.
                view?.stopLoading()
            }
        }
    }
}
