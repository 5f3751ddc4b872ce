/*
 * Drives the captcha dialog end to end under Robolectric. A game message opens a CaptchaDialog
 * whose WebView loads the provider page. The test then acts as the page by calling the JavaScript
 * bridge registered on that WebView. Finally it waits for the answer the game receives, whose
 * slots hold the message name, the task id, the result and the captcha id.
 */
package com.tencent.captchasdk

import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.lilith.lilithforum.gameMessage
import sh.lilith.lilithforum.waitUntil
import stubs.game.NativeGame
import testsupport.GameApp

@RunWith(RobolectricTestRunner::class)
class CaptchaGameTest {

    /** The game's message 59 shows the provider's captcha page; the captcha id it passes reaches the game. */
    @Test
    fun captchaFromTheGame() {
        GameApp.startAgreed()
        GameApp.sendMessage(59, "provider-1", "task-1")
        waitUntil("captcha dialog") { ShadowDialog.getLatestDialog() is CaptchaDialog }
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.tcaptcha_indicator_layout)
        assertTrue(shadowOf(web).lastLoadedUrl.contains("provider_id=provider-1"))
        val bridge = shadowOf(web).getJavascriptInterface("parkJSBridge") as CaptchaDialog.ParkJsBridge
        // Passing the captcha data before closing the page is what makes the answer success with
        // the id c-7. Closing alone, as in captchaWithoutIds, answers handled with empty strings.
        bridge.passCaptchaData("{\"captchaId\":\"c-7\"}")
        bridge.closePage("{}")
        waitUntil("captcha result") { gameMessage("heimdallrCaptcha", "task-1", "success", "c-7") != null }
    }

    /** Message 59 without ids still shows the page, and the game gets its answer under the (null) task id. */
    @Test
    fun captchaWithoutIds() {
        GameApp.startAgreed()
        GameApp.sendMessage(59)
        waitUntil("captcha dialog") { ShadowDialog.getLatestDialog() is CaptchaDialog }
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.tcaptcha_indicator_layout)
        (shadowOf(web).getJavascriptInterface("parkJSBridge") as CaptchaDialog.ParkJsBridge).closePage("{}")
        // Messages are compared as five-element lists, so the null task id and both empty strings
        // must match exactly.
        waitUntil("captcha answer") { NativeGame.messages().any { it.toList() == listOf("heimdallrCaptcha", null, "handled", "", "") } }
    }
}
