/*
 * Runs an FAU v1 upload the way the game does. GameApp sends native message 46 with a file path
 * and uid, and the test waits for the game's onFauUploadFileResult call, whose second and third
 * values hold the CDN address and the source path. The player logs in by quick login first, and
 * NativeGame.clear before each send keeps an older result from being read.
 */
package com.galnotra.sdk.gamekit.fau

import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.gamekit.awaitMain
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.game.NativeGame
import stubs.server.GamekitEndpoints
import testsupport.GameApp
import java.io.File

/** FAU v1 as the game runs it: native message 46 -> onFauUploadFileResult. */
@RunWith(RobolectricTestRunner::class)
class GameFauUploadTest {
    private fun upload(path: String): Array<String> {
        NativeGame.clear()
        GameApp.sendMessage(46, JSONObject().put("filePath", path).put("uid", 1234).toString())
        return GameApp.awaitGame("onFauUploadFileResult", 10_000)!!
    }

    @Test
    fun uploadFromTheGame() {
        val game = GameApp.startAgreed()
        var login: CallResult<User, *>? = null
        AccountServiceFactory.getInstance().loginOrRegister(game.activity, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) { login = it }
        awaitMain("login") { login }
        val shot = File(game.activity.filesDir, "shot.jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }

        val done = upload(shot.path)
        assertEquals(shot.path, done[2])
        assertArrayEquals(shot.readBytes(), GamekitEndpoints.uploaded(done[1]))
        // The uid sent in the message must reach the upload_url request as the string 1234.
        assertEquals("1234", game.awaitRequest("/fau/v1/upload_url", "", 0)!!.query["uid"])
        // A missing file gives an empty CDN address in the result.
        assertEquals("", upload(shot.path + ".gone")[1])
    }
}
