/*
 * Lets the web view load only http and https links; any other scheme, or a null URL, returns true
 * so the view skips it, and both overloads apply this rule.
 */
package com.landeren.www.card.payment

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class ResponseWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        request?.url?.scheme?.startsWith("http") != true

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        url?.let { Uri.parse(it) }?.scheme?.startsWith("http") != true
}
