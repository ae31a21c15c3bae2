/*
 * Runs the given action each time the WebView finishes loading a page.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewCallback(private val onFinished: () -> Unit) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) = onFinished()
}
