/*
 * Full-screen WebView activity whose layout is built in code from WebViewParams: an optional
 * header and progress bar sit above a frame where the loading view and error panel lie over the
 * page. WebViewClient callbacks drive these overlays through the receiveErr flag. Page starts and
 * handleRefresh clear that flag, and main-frame errors set it. Page scripts reach Kotlin through
 * Bridge, which looks up functions registered with injectJSMethod and answers through a named JS
 * callback. Subclasses hook in through overrideLaunchParams, onPageStarted, onPageFinished and
 * handleRefresh.
 */
package com.galnotra.sdk.base.web

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galnotra.sdk.base.BaseActivity
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.webkit.bridge.JSBridgeContext
import com.galnotra.sdk.webkit.bridge.JSBridgeFunc
import org.json.JSONObject

/**
 * Shows a URL full screen as the WebViewParams of the extra "extra_params" say: header with title,
 * back and close, progress bar, loading view, error panel with retry, colours, orientation and
 * user agent. Pages call the methods injected with injectJSMethod through the JS interface
 * LilithSDKBridge: LilithSDKBridge.invoke(method, paramsJson, callbackFunction).
 */
open class SDKFullScreenWebActivity : BaseActivity() {
    lateinit var webParams: WebViewParams
        private set
    var webView: WebView? = null
        private set
    var receiveErr = false
        private set
    /**
     * Filled by injectJSMethod and read by Bridge.invoke on the UI thread; registering the same
     * name again replaces the earlier function.
     */
    private val jsMethods = HashMap<String, JSBridgeFunc>()
    private var progressBar: ProgressBar? = null
    private var loadingView: View? = null
    private var errorPanel: View? = null

    /** Subclasses may replace the launch params (URL, look) before the page is built. */
    open fun overrideLaunchParams(params: WebViewParams): WebViewParams = params

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of the wrong type, falls back to params with an empty URL
        // instead of crashing.
        webParams = intent.getSerializableExtra(EXTRA_PARAMS) as? WebViewParams ?: WebViewParams("")
        webParams = overrideLaunchParams(webParams)
        val params = webParams
        // -1 leaves requestedOrientation untouched.
        if (params.orientation != -1) requestedOrientation = params.orientation
        LLog.d(TAG, "onCreate: $params")

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (params.showHeader) root.addView(header(params), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (params.showProgress) {
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                color(params.bgProgress)?.let { setBackgroundColor(it) }
            }
            root.addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val content = FrameLayout(this)
        val web = WebView(this)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        if (params.ua.isNotEmpty()) web.settings.userAgentString = params.ua
        color(params.bgWebView)?.let { web.setBackgroundColor(it) }
        // Exposes Bridge's annotated invoke method to page scripts under BRIDGE_NAME.
        web.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Reset at each page start so that only errors of this load decide whether
                // onPageFinished shows the error panel.
                receiveErr = false
                this@SDKFullScreenWebActivity.onPageStarted(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadingView?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                // The loading view and progress bar hide even when the load failed; receiveErr
                // decides whether the error panel shows over the page.
                errorPanel?.visibility = if (receiveErr) View.VISIBLE else View.GONE
                this@SDKFullScreenWebActivity.onPageFinished(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors of subresources such as images are ignored; only a failed main page load
                // shows the error panel.
                if (request.isForMainFrame) {
                    receiveErr = true
                    errorPanel?.visibility = View.VISIBLE
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar?.progress = newProgress
            }
        }
        content.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (params.showLoading) {
            loadingView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ProgressBar(this@SDKFullScreenWebActivity))
                params.loadingContent?.let { addView(TextView(this@SDKFullScreenWebActivity).apply { text = it }) }
            }
            content.addView(loadingView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // Added after the page and the loading view, so in the FrameLayout it draws on top of both
        // when visible.
        errorPanel = errorPanel(params)
        content.addView(errorPanel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Zero height with weight 1 lets the content take whatever space the header and progress
        // bar leave.
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Loaded last, so the overlays exist before the first client callback touches them.
        web.loadUrl(params.url)
    }

    private fun header(params: WebViewParams) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        color(params.bgHeader)?.let { setBackgroundColor(it) }
        // Back goes through onBackPressed, so it steps back in WebView history before closing the
        // screen.
        if (params.showBackBtn) addView(button("<", params.returnRes) { onBackPressed() })
        addView(TextView(context).apply {
            text = params.title
            gravity = Gravity.CENTER
            color(params.bgTitle)?.let { setTextColor(it) }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (params.showCloseBtn) addView(button("X", params.closeRes) { finish() })
    }

    private fun errorPanel(params: WebViewParams) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply {
            text = "Network error"
            color(params.bgErrPanelText)?.let { setTextColor(it) }
            if (params.errorPanelIcon != -1) setCompoundDrawablesWithIntrinsicBounds(0, params.errorPanelIcon, 0, 0)
        })
        // Retry calls the open handleRefresh, so a subclass override changes what the button does.
        addView(button(params.bgErrPanelRetryText ?: "Retry", params.refreshRes) { handleRefresh() }.apply {
            color(params.bgErrPanelRetry)?.let { setBackgroundColor(it) }
        })
        if (params.showErrPanelCloseBtn) addView(button("Close", -1) { finish() }.apply {
            color(params.bgErrPanelClose)?.let { setBackgroundColor(it) }
        })
    }

    private fun button(label: String, iconRes: Int, onClick: () -> Unit) = Button(this).apply {
        // -1 means no icon, so the button shows its text label; with an icon the label is not set.
        if (iconRes != -1) setBackgroundResource(iconRes) else text = label
        setOnClickListener { onClick() }
    }

    /**
     * Null, empty or unparsable colour strings yield null, and callers then keep the default
     * colour; parseColor accepts forms such as #RRGGBB and #AARRGGBB.
     */
    private fun color(value: String?): Int? = try {
        value?.takeIf { it.isNotEmpty() }?.let { Color.parseColor(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    open fun onPageStarted(url: String) {}

    open fun onPageFinished(url: String) {}

    /** Reloads the page after an error. */
    open fun handleRefresh() {
        receiveErr = false
        errorPanel?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
        // Repeats the current URL. receiveErr was cleared first, so a successful retry leaves the
        // panel hidden in onPageFinished.
        webView?.reload()
    }

    /** Lets the page call func by name through LilithSDKBridge.invoke. */
    fun injectJSMethod(name: String, func: JSBridgeFunc) {
        jsMethods[name] = func
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val web = webView
        // Steps back through WebView history first; the activity closes only when there is no
        // earlier page.
        if (web != null && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super and the reference is cleared, so a late Bridge
        // call finds webView null and returns.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /** The page's JS interface LilithSDKBridge (tests reach it through the WebView's interfaces). */
    inner class Bridge {
        @JavascriptInterface
        fun invoke(method: String, params: String?, callback: String?) = runOnUiThread {
            val web = webView ?: return@runOnUiThread
            val func = jsMethods[method]
            if (func == null) {
                LLog.w(TAG, "no JS method $method")
                return@runOnUiThread
            }
            // Missing or malformed params become an empty object, so the function always receives
            // a JSONObject.
            val json = try { JSONObject(params ?: "{}") } catch (e: Exception) { JSONObject() }
            // With no callback name the function gets a null sender. Otherwise the result is
            // pasted into script as cb(result): cb "onDone" with result {"ok":1} runs
            // onDone({"ok":1}).
            val sender = callback?.takeIf { it.isNotEmpty() }?.let { cb ->
                com.galnotra.sdk.webkit.bridge.JSBridgeMsgSender { result -> web.evaluateJavascript("$cb($result)", null) }
            }
            func.invoke(JSBridgeContext(this@SDKFullScreenWebActivity, web), json, sender)
        }
    }

    companion object {
        private const val TAG = "SDKFullScreenWeb"
        const val EXTRA_PARAMS = "extra_params"
        const val BRIDGE_NAME = "LilithSDKBridge"
    }
}
