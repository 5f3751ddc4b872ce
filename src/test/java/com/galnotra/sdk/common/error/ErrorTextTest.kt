/*
 * Checks how CommonErrorHelper.getErrorTips and CommonWidgetUtils turn error codes and exceptions
 * into user text, with SDKConfig initialized from the test application. Known codes map to table
 * text, some codes with and some without the code appended, and unknown codes and plain exceptions
 * fall back to a connection message that carries the code. CommonWidgetUtils widens short codes
 * into final codes for toasts and final messages, and DateFormatter formats relative times.
 */
package com.galnotra.sdk.common.error

import android.app.Application
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.CommonWidgetUtils
import com.galnotra.sdk.common.util.DateFormatter
import com.galnotra.sdk.core.async.GeneralException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CancellationException
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorTextTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, false)
    }

    private fun tips(e: Throwable) = CommonErrorHelper.getErrorTips(app, e).toString()

    @Test
    fun errorCodesBecomeUserTextAndTheErrorToast() {
        assertEquals("Wrong or expired verification code.", tips(GeneralException(11010, "bad code")))
        CommonWidgetUtils.handleCommonError(app, 1025, "Timeout")
        shadowOf(Looper.getMainLooper()).idle()
        // The toast shows the message followed by the widened code: 1025 becomes 20001025.
        assertEquals("Timeout(20001025)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codesMapByTableThenServerTextThenTheConnectionFallback() {
        // Table text followed by the code, as in "(905)".
        assertEquals("Server error, please try again later.(905)", tips(GeneralException(905)))
        assertEquals("Network unavailable, please check your connection and try again.", tips(GeneralException(30990001)))
        // This entry uses full-width parentheses around the code.
        assertEquals("One-tap sign-in failed.（11031）", tips(GeneralException(11031)))
        // Code 11404 and a cancellation both produce empty text, so nothing is shown.
        assertEquals("", tips(GeneralException(11404)))
        assertEquals("", tips(CancellationException()))
        assertEquals("Wrong password.", tips(GeneralException(11103)))
        // The tip has no code, but the final message adds the widened code 20011103.
        assertEquals("Wrong password.(20011103)", CommonWidgetUtils.getFinalErrorMsg(app, 11103, null))
        assertEquals("Connection error (777), please try again.", tips(GeneralException(777)))
        // A throwable that is not a GeneralException is reported with code -1.
        assertEquals("Connection error (-1), please try again.", tips(IllegalStateException()))
        // Passing a string resource replaces the fallback text for an unknown code.
        assertEquals("Account not found.", CommonErrorHelper.getErrorTips(app, 777, null, com.galnotra.sdk.base.ui.R.string.lilith_sdk_server_user_not_found).toString())

        // These cases fit adding 20000000 to short positive codes (1025 to 20001025, 42 to
        // 20000042); an eight-digit code and a negative code stay unchanged.
        assertEquals(20001025, CommonWidgetUtils.getFinalErrCode(1025))
        assertEquals(12345678, CommonWidgetUtils.getFinalErrCode(12345678))
        assertEquals(-2, CommonWidgetUtils.getFinalErrCode(-2))
        assertEquals("Connection error (-2), please try again.", CommonWidgetUtils.getFinalErrorMsg(app, -2, null))
        val complex = object : IComplexError {
            override fun getErrorMsg(context: android.content.Context, errCode: Int) = "Own text"
        }
        // The complex error's own text replaces the "ignored" message, and the widened code
        // 20000042 is still appended.
        assertEquals("Own text(20000042)", CommonWidgetUtils.getFinalErrorMsg(app, 42, "ignored", complex))
    }

    @Test
    fun relativeTimesCountWholeMinutesHoursAndDays() {
        val now = 1_000_000_000_000L
        // A time 5 seconds in the future still reads "just now".
        assertEquals("just now", DateFormatter.formatRelative(now + 5_000, now))
        // 119 seconds counts as 1 whole minute, and 150 minutes as 2 whole hours.
        assertEquals("1 min ago", DateFormatter.formatRelative(now - 119_000, now))
        assertEquals("2 h ago", DateFormatter.formatRelative(now - 150 * 60_000L, now))
        assertEquals("3 days ago", DateFormatter.formatRelative(now - 3 * 86_400_000L, now))
        assertEquals("12 s", DateFormatter.formatSeconds(12))
    }
}
