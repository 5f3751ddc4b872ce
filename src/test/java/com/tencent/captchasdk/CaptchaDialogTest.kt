/*
 * Shows CaptchaDialog over a Robolectric activity and drives its WebView from the page side,
 * calling the JavaScript bridge objects the dialog registers. It then checks the JSON the listener
 * receives. Heimdallr and Tencent parameters decide which URL is loaded and which bridge name is
 * used. The tests cover a passed captcha, a ret 0 answer, an error answer closed by the user,
 * blocked navigation and the load timeout. JUnit makes a new instance for each test, so results
 * and the activity start fresh every time.
 */
package com.tencent.captchasdk

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.tencent.captchasdk.param.HeimdallrCaptchaParams
import com.tencent.captchasdk.param.TencentCaptchaParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CaptchaDialogTest {
    private val results = mutableListOf<JSONObject>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Builds and shows a dialog whose listener appends to results, and returns it with the WebView
     * found under R.id.tcaptcha_indicator_layout.
     */
    private fun show(params: com.tencent.captchasdk.param.CaptchaParams): Pair<CaptchaDialog, WebView> {
        val dialog = CaptchaDialog(activity, params) { results += it }
        dialog.show()
        return dialog to dialog.findViewById(R.id.tcaptcha_indicator_layout)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The Heimdallr page passes its captcha id and closes; the listener gets it once. */
    @Test
    fun heimdallrCaptchaPassed() {
        val (dialog, web) = show(HeimdallrCaptchaParams("https://captcha.example/h?task=1"))
        assertEquals("https://captcha.example/h?task=1", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("parkJSBridge") as CaptchaDialog.ParkJsBridge
        bridge.passCaptchaData("{\"captchaId\":\"c-7\"}")
        bridge.closePage("{}")
        idle()
        // The page's captchaId comes back renamed to captcha_id, next to errorCode 0.
        assertEquals("{\"errorCode\":0,\"captcha_id\":\"c-7\"}", results.single().toString())
        assertFalse(dialog.isShowing)
    }

    /** A Tencent answer with ret 0 is the result; another ret shows the error frame, whose close gives -1001. */
    @Test
    fun tencentCaptchaAnswers() {
        val (_, web) = show(TencentCaptchaParams("https://t.example/c", "app9", "%7B%22userLanguage%22%3A%22en%22%7D"))
        // appid and the language from the encoded third argument are appended to the base URL as
        // query parameters.
        assertEquals("https://t.example/c?appid=app9&language=en", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("TCaptchaJsBridgeHelper") as CaptchaDialog.JsBridge
        bridge.callback("{\"ret\":0,\"ticket\":\"t1\"}")
        idle()
        assertEquals("t1", results.single().getString("ticket"))

        // A second dialog, with an empty third argument, is used only for the error path.
        val (dialog, web2) = show(TencentCaptchaParams("https://t.example/c", "app9", ""))
        (shadowOf(web2).getJavascriptInterface("TCaptchaJsBridgeHelper") as CaptchaDialog.JsBridge).callback("{\"ret\":1}")
        idle()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialogFrame).visibility)
        dialog.findViewById<View>(R.id.captcha_close).performClick()
        // Closing the error frame reports ret -1001 together with errorCode 10990106.
        assertEquals(-1001, results.last().getInt("ret"))
        assertEquals(10990106, results.last().getInt("errorCode"))
    }

    /** A page that does not finish loading in 10 s shows the error frame; other hosts are not opened. */
    @Test
    fun timeoutAndNavigation() {
        val (dialog, web) = show(HeimdallrCaptchaParams("https://captcha.example/h"))
        val client = shadowOf(web).webViewClient
        // Navigation to another host is claimed (true) and not loaded, so the last loaded URL
        // stays the start page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://evil.example/h"))
        assertEquals("https://captcha.example/h", shadowOf(web).lastLoadedUrl)
        // A URL on the captcha's own host is loaded in place.
        client.shouldOverrideUrlLoading(web, "https://captcha.example/step2")
        assertEquals("https://captcha.example/step2", shadowOf(web).lastLoadedUrl)
        // Advancing the main looper ten seconds without the page finishing triggers the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialogFrame).visibility)
    }
}
