package com.galnotra.sdk.base.strategy.login.twitter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The OAuth authorisation page ("extra_url", title "extra_title"). When the page redirects to the
 * app's callback (a URL carrying oauth_verifier) it finishes with RESULT_OK and that URL as
 * "extra_callback"; back or close gives RESULT_CANCELED.
 */
class AuthWebActivity : Activity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("extra_title")?.let { title = it }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onUrl(request.url.toString())
        }
        setContentView(web)
        setResult(RESULT_CANCELED)
        web.loadUrl(intent.getStringExtra("extra_url").orEmpty())
    }

    /** True (and finished) when url is the OAuth callback. */
    fun onUrl(url: String): Boolean {
        if (Uri.parse(url).getQueryParameter("oauth_verifier") == null) return false
        setResult(RESULT_OK, Intent().putExtra("extra_callback", url))
        finish()
        return true
    }
}
