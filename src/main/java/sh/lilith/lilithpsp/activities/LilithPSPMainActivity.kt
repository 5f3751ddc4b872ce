package sh.lilith.lilithpsp.activities

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galnotra.sdk.httpkit.HostOverride
import org.json.JSONObject
import sh.lilith.lilithpsp.LilithPSP
import sh.lilith.lilithpsp.jsbridge.PSPJsBridge
import sh.lilith.lilithpsp.utils.NotchUtils

/**
 * The customer-service page. The page reaches PSPJsBridge as window.PSPJsBridge (JSON strings) and
 * gets the notch height through setNotchHeight(px). Leaving it polls the unread state again.
 */
class LilithPSPMainActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(PageBridge(PSPJsBridge(this, webView)), "PSPJsBridge")
        webView.loadUrl(HostOverride.rewrite(intent.getStringExtra(EXTRA_URL).orEmpty()))
        NotchUtils.doHandleNotch(this) { height ->
            webView.evaluateJavascript("window.setNotchHeight && window.setNotchHeight($height)", null)
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
        LilithPSP.startRedPointTimer()
    }

    class PageBridge(private val bridge: PSPJsBridge) {
        @JavascriptInterface
        fun triggerLogTask(json: String) = bridge.triggerLogTask(JSONObject(json))

        @JavascriptInterface
        fun setUploadUrl(json: String) = bridge.setUploadUrl(JSONObject(json))
    }

    companion object {
        const val EXTRA_URL = "url"
    }
}
