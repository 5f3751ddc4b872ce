package com.galnotra.sdk.gamekit.fau

import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.gamekit.awaitMain
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sh.galvadex.hgame.AppActivity
import sh.galvadex.hgame.IJavaInterface
import stubs.game.NativeGame
import stubs.server.GamekitEndpoints
import stubs.server.StubServer
import java.io.File

/** K7 v1 as the game runs it: native message 46 -> onFauUploadFileResult. */
@RunWith(RobolectricTestRunner::class)
class GameFauUploadTest {
    private fun results(count: Int) = awaitMain("onFauUploadFileResult") {
        NativeGame.messages().filter { it[0] == "onFauUploadFileResult" }.takeIf { it.size >= count }
    }

    @Test
    fun uploadFromTheGame() {
        StubServer.start()
        UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, true)
        NativeGame.clear()
        val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        awaitMain("start") { NativeGame.messages().firstOrNull { it[0] == "onGlobalProtocolResult" } }
        var login: CallResult<User, *>? = null
        AccountServiceFactory.getInstance().loginOrRegister(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) { login = it }
        awaitMain("login") { login }
        val shot = File(game.filesDir, "shot.jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }

        IJavaInterface.sendMessage(46, JSONObject().put("filePath", shot.path).put("uid", 1234).toString())
        val done = results(1)[0]
        assertEquals(shot.path, done[2])
        assertArrayEquals(shot.readBytes(), GamekitEndpoints.uploaded(done[1]))
        assertEquals("1234", StubServer.start().requests().last { it.path == "/fau/v1/upload_url" }.query["uid"])

        IJavaInterface.sendMessage(46, JSONObject().put("filePath", shot.path + ".gone").put("uid", 1234).toString())
        assertEquals("", results(2)[1][1])
    }
}
