/*
 * Robolectric tests for device helpers: NotchUtils reporting a notch height to its listener when
 * window insets arrive, and SystemUtils clipboard, package lookup and vibration. setUp fetches the
 * Robolectric application and runs SDKConfig.init on it before each test, so both helpers run
 * against an initialised config.
 */
package com.galnotra.sdk.common.util

import android.app.Activity
import android.app.Application
import android.graphics.Insets
import android.graphics.Rect
import android.os.VibratorManager
import android.view.DisplayCutout
import android.view.WindowInsets
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.webkit.utils.SystemUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemHelpersTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, false)
    }

    @Test
    fun theNotchHeightIsTheStatusBarHeightOnlyWithACutoutAndOnlyOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heights = mutableListOf<Int>()
        val listener = object : NotchUtils.OnNotchResultListener {
            override fun setNotchResult(height: Int) {
                heights += height
            }
        }
        NotchUtils.doHandleNotch(activity, listener)
        // The cutout has an 80-pixel top inset and one bounding rect across the top centre, so the
        // next insets dispatched carry a display cutout.
        val cutout = DisplayCutout(Insets.of(0, 80, 0, 0), null, null, Rect(400, 0, 600, 80), null)
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        // A second dispatch, this time without a cutout, must add nothing: the assertion below
        // expects exactly one height, equal to getStatusBarHeight.
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().build())
        assertEquals(listOf(NotchUtils.getStatusBarHeight(activity)), heights)
        assertTrue(heights[0] > 0)

        // Registering again and dispatching insets that have no cutout reports 0, so a non-zero
        // height is reported only when a cutout is present.
        NotchUtils.doHandleNotch(activity, listener)
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().build())
        assertEquals(0, heights.last())
    }

    @Test
    fun clipboardPackagesAndVibration() {
        SystemUtils.setClipboardData(app, "invite-code-42")
        assertEquals("invite-code-42", SystemUtils.getClipboardData(app))
        assertTrue(SystemUtils.isPackageInstalled(app, app.packageName))
        // A package not registered with Robolectric's package manager reads as not installed, and
        // a null context reads as false as well.
        assertFalse(SystemUtils.isPackageInstalled(app, "com.tencent.mm"))
        assertFalse(SystemUtils.isPackageInstalled(null, app.packageName))
        SystemUtils.vibrate(app)
        // The shadow vibrator records the duration of the last vibration, so this checks that
        // vibrate asks the default vibrator for 1000 ms.
        assertEquals(1000L, shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
    }
}
