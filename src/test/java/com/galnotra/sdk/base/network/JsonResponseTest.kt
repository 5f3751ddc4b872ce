/*
 * Checks that JsonResponse.parseData picks a response layout from the request path, then reads
 * success, error code, message and data from it.
 */
package com.galnotra.sdk.base.network

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JsonResponseTest {
    @Test
    fun v2LayoutIsChosenByPath() {
        // Paths containing /api/park/sdk or /v2/ use the layout with a "result" object and a
        // "data" object. Both a bare path and a full URL are accepted.
        val ok = JsonResponse.parseData("/api/park/sdk/x", """{"result":{"code":0},"data":{"is_binded":true}}""")
        assertTrue(ok.isSuccess)
        assertTrue(ok.data.getBoolean("is_binded"))
        val err = JsonResponse.parseData("https://h/v2/api/sdk/y", """{"result":{"code":5,"msg":"no"}}""")
        assertEquals(5, err.errCode)
        assertEquals("no", err.errMsg)
        assertNull(err.data)
        // A body without a "result" object gets error code 10021001.
        assertEquals(10021001, JsonResponse.parseData("/api/park/sdk/x", """{"data":{}}""").errCode)
    }

    @Test
    fun v1LayoutReadsTheRootAndItsError() {
        // In the v1 layout the root object itself is the data, and an "error" object supplies the
        // code and message.
        val ok = JsonResponse.parseData("/v1/user", """{"uid":7}""")
        assertTrue(ok.isSuccess)
        assertEquals(7, ok.data.getInt("uid"))
        val err = JsonResponse.parseData("/v1/user", """{"error":{"code":9,"message":"bad"}}""")
        assertFalse(err.isSuccess)
        assertEquals(9, err.errCode)
        // A body that is not JSON also gets 10021001, while a null body returns null instead of a
        // response.
        assertEquals(10021001, JsonResponse.parseData("/v1/user", "<html>").errCode)
        assertNull(JsonResponse.parseData("/v1/user", null))
    }
}
