/*
 * Checks SDKFullScreenWebActivity and BrowserStarter. open builds the activity from an intent
 * through setup, so the activity reads its extras as it does when started normally. The tests
 * follow a game bridge call to the started intent and the loaded URL, call the JavaScript bridge
 * object registered under BRIDGE_NAME as a page would, and check which screen BrowserStarter
 * chooses and how it sets the header flags.
 */
package com.galnotra.sdk.base.web

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import com.galnotra.sdk.webkit.bridge.JSBridgeContext
import com.galnotra.sdk.webkit.bridge.JSBridgeFunc
import com.galnotra.sdk.webkit.bridge.JSBridgeMsgSender
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.galvadex.hgame.AppActivity
import sh.galvadex.hgame.IJavaInterface
import stubs.server.StubServer

/** URLs opened in the SDK's full-screen web view. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private fun open(intent: Intent) = Robolectric.buildActivity(SDKFullScreenWebActivity::class.java, intent).setup().get()

    @Test
    fun gameOpensAUrlInTheSdkWebView() {
        StubServer.start()
        val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The game asks through callApp with msg openSdkWebView; the URL includes a query string.
        IJavaInterface.invoke("callApp", """{"msg":"openSdkWebView","url":"https://vip.example/page?uid=1"}""")
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(SDKFullScreenWebActivity::class.java.name, intent.component!!.className)
        val page = open(intent)
        // The URL is loaded unchanged, query included.
        assertEquals("https://vip.example/page?uid=1", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(1, page.requestedOrientation)
    }

    @Test
    fun pageCallsInjectedMethodsAndGetsTheAnswer() {
        // extra_params carries a WebViewParams; here it has only a URL.
        val page = open(Intent().putExtra("extra_params", WebViewParams("https://h5.example/")))
        var got: JSONObject? = null
        // The injected handler keeps the params it receives and replies through msgSender.
        page.injectJSMethod("echo", object : JSBridgeFunc {
            override fun invoke(context: JSBridgeContext, params: JSONObject, msgSender: JSBridgeMsgSender?) {
                got = params
                msgSender?.send(JSONObject().put("ok", true))
            }
        })
        // Gets the bridge object from the WebView shadow under BRIDGE_NAME and calls it the way
        // page script would.
        val bridge = shadowOf(page.webView).getJavascriptInterface(SDKFullScreenWebActivity.BRIDGE_NAME) as SDKFullScreenWebActivity.Bridge
        // Arguments: method name, params as a JSON string, and the JavaScript function to call
        // with the reply.
        bridge.invoke("echo", """{"a":1}""", "window.onEcho")
        // No handler is injected for this name; the assertion below shows that the last evaluated
        // script is still the echo reply.
        bridge.invoke("unknown", "{}", "window.onUnknown")
        // Replies are posted to the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, got!!.getInt("a"))
        // The reply is sent as a call to the given function, with the JSON as its argument.
        assertEquals("""window.onEcho({"ok":true})""", shadowOf(page.webView).lastEvaluatedJavascript)
    }

    @Test
    fun browserStartersChooseTheScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both hide flags become false show flags in the WebViewParams extra.
        BrowserStarter.startFullScreenBrowserActivity(activity, "https://a.example/", "T", 0, isHideHeader = true, isHideCloseBtn = true)
        @Suppress("DEPRECATION")
        val params = shadowOf(activity).nextStartedActivity.getSerializableExtra("extra_params") as WebViewParams
        assertFalse(params.showHeader)
        assertFalse(params.showCloseBtn)
        BrowserStarter.startFullScreenBrowserActivity(activity, "https://a.example/", isHideBackBtn = true)
        val header = open(shadowOf(activity).nextStartedActivity).window.decorView
        // With isHideBackBtn, no view shows the "<" text.
        assertEquals(0, ArrayList<View>().also { header.findViewsWithText(it, "<", View.FIND_VIEWS_WITH_TEXT) }.size)

        BrowserStarter.startBrowserActivity(activity, "https://b.example/")
        // With no browser installed, startBrowserActivity opens the SDK's own full-screen web
        // view.
        assertEquals(SDKFullScreenWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val pm = shadowOf(activity.packageManager)
        // With this system feature set and a browser that handles https VIEW intents, the same
        // call starts an external VIEW intent instead.
        pm.setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true)
        val browser = ComponentName("org.browser", "org.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        BrowserStarter.startBrowserActivity(activity, "https://b.example/")
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        // The external intent carries the URL unchanged as its data.
        assertEquals("https://b.example/", external.dataString)
    }
}
