/*
 * Robolectric tests for GameUserInfoManager's custom records and LABManager's LAB parameters,
 * checked through the broadcasts that SdkResults collects. Each call is answered by one broadcast.
 * Its type extra names the operation (52 save, 53 load, 54 delete, 55 LAB), and it also carries a
 * success flag and an error code. The tests therefore read results.next once per call, in call
 * order. Records come back as a serialized map under custom_data_map, and LAB answers as JSON
 * under lab_data.
 */
package com.galnotra.sdk.gamekit.gamedata

import android.app.Application
import android.content.Intent
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.gamekit.SdkResults
import com.galnotra.sdk.gamekit.lab.LABManager
import com.galnotra.sdk.gamekit.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubs.server.AccountEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomRecordTest {
    /**
     * Reduces a result broadcast to (type, success, error code). Missing extras read as 0, false
     * and 0.
     */
    private fun Intent.outcome() = Triple(getIntExtra("type", 0), getBooleanExtra("success", false), getIntExtra("", 0))

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun Intent.records() = getSerializableExtra("custom_data_map") as Map<String, String>?

    /** The player's record is saved on the SDK server, loaded back and deleted. */
    @Test
    fun recordRoundTrip() {
        val results = SdkResults(startSdk(login = true))
        // The note value holds a space, & and =, which must survive the save and load unchanged.
        GameUserInfoManager.saveRecord(mapOf("stage" to "3-2", "note" to "a b&c=d"))
        assertEquals(Triple(52, true, 0), results.next().outcome())
        GameUserInfoManager.loadRecord()
        val loaded = results.next()
        assertEquals(Triple(53, true, 0), loaded.outcome())
        assertEquals(mapOf("stage" to "3-2", "note" to "a b&c=d"), loaded.records())
        GameUserInfoManager.deleteRecord()
        assertEquals(Triple(54, true, 0), results.next().outcome())
        GameUserInfoManager.loadRecord()
        // After the delete, the loaded records are an empty map rather than absent.
        assertEquals(emptyMap<String, String>(), results.next().records())
    }

    /** Without a player every call fails with 10990200; an empty record is refused with 10990201. */
    @Test
    fun needsPlayerAndRecord() {
        val results = SdkResults(startSdk(login = false))
        GameUserInfoManager.saveRecord(emptyMap())
        GameUserInfoManager.saveRecord(mapOf("a" to "1"))
        GameUserInfoManager.loadRecord()
        GameUserInfoManager.deleteRecord()
        // The empty-map save gets 10990201 even without a player, so the record is checked before
        // the player. The other three calls all get 10990200.
        assertEquals(listOf(Triple(52, false, 10990201), Triple(52, false, 10990200), Triple(53, false, 10990200),
            Triple(54, false, 10990200)), List(4) { results.next().outcome() })
    }

    /** The player signed in elsewhere, so the server no longer takes this token: save and load report its code. */
    @Test
    fun serverRefusesOldToken() {
        val results = SdkResults(startSdk(login = true))
        val user = AccountServiceFactory.getInstance().getCurrentUser()!!
        AccountEndpoints.expireTokens()
        // Posts a login for the same player straight to StubServer, with parameters wrapped by the
        // SDK's own wrapper. After expireTokens, this is expected to leave the token the SDK holds
        // refused.
        val login = JSONObject(HttpsEngine.getInstance().requestParamsWrapper
            .wrapRequestParams(mapOf("type" to "0", "player_id" to "${user.appUid}", "pass" to user.appToken)))
        OkHttpClient().newCall(Request.Builder().url(StubServer.start().url() + "/v2/api/sdk/account/login")
            .post(login.toString().toRequestBody()).build()).execute().close()
        val code = AccountEndpoints.ERR_TOKEN_INVALID
        GameUserInfoManager.saveRecord(mapOf("a" to "1"))
        assertEquals(Triple(52, false, code), results.next().outcome())
        GameUserInfoManager.loadRecord()
        assertEquals(Triple(53, false, code), results.next().outcome())
    }

    /** LAB parameters for the player's attributes come back as lab_data. */
    @Test
    fun labParameters() {
        val results = SdkResults(startSdk(login = false))
        // No player is logged in for this call; the level attribute is passed as a JSON string.
        LABManager.getLABParams("{\"level\":12}", "api-1", "shop_layout")
        val answer = results.next()
        assertEquals(Triple(55, true, 0), answer.outcome())
        val data = JSONObject(answer.getStringExtra("lab_data")!!)
        assertEquals("shop_layout", data.getString("param_key"))
        // The group may be either A or B, so either assignment passes.
        assertEquals(setOf("A", "B").contains(data.getString("group")), true)
        assertNull(answer.getStringExtra("err_msg"))
    }
}
