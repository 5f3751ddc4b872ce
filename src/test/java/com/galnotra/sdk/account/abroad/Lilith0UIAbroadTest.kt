/*
 * Tests the password calls of Lilith0UIAbroad (setPwd, changePwd and forgetPwd), together with
 * checkAccount, against the server that accountSdk starts before each test. JUnit makes a new
 * instance for each test, so each test works on its own nanoTime-based email. Each callback call
 * runs through answer, which waits on the main looper until a result arrives. Codes come from a
 * real sendCode request and are then read back with AccountEndpoints.lastCode.
 */
package com.galnotra.sdk.account.abroad

import android.app.Application
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.game
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.CallResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Lilith0UIAbroadTest {
    /**
     * A new instance per test gives each test a new address, so accounts created by one test never
     * exist in another.
     */
    private val email = "ui${System.nanoTime()}@mail.example"

    @Before
    fun setUp() {
        accountSdk()
    }

    /**
     * Each call sends a new code, and lastCode returns the most recent one for the email.
     */
    private fun code(): String {
        answer { cb -> AccountServiceFactory.getInstance().sendCode(email, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        return AccountEndpoints.lastCode(email)!!
    }

    /**
     * The cast to Success throws a ClassCastException if checkAccount answers with an error, which
     * fails the test.
     */
    private fun check() = (answer<CheckAccountResult, Unit> { Lilith0UIAbroad.checkAccount(email, it) } as CallResult.Success).value

    /**
     * runCatching turns a refused login into a failed Result, so wrong passwords can be asserted
     * instead of thrown. Each call logs in from a new activity.
     */
    private fun loginByPassword(password: String) = runBlocking {
        runCatching { AccountServiceFactory.getInstance().login(game(), EmailLoginParams().also { it.account = email; it.password = password }) }
    }

    @Test
    fun passwordsOfAnEmailAccountAreSetChangedAndReset() {
        assertFalse(check().exists)
        // "000000x" is not a code the server sent, so setPwd must be refused with ERR_WRONG_CODE.
        assertEquals(AccountEndpoints.ERR_WRONG_CODE,
            (answer<PassResult, Unit> { Lilith0UIAbroad.setPwd(null, PassParams(email, "000000x", "first-1"), it) } as CallResult.Error).errCode)
        // Setting the password with a real code creates the account. Before this step checkAccount
        // reports that the email does not exist.
        val set = (answer<PassResult, Unit> { Lilith0UIAbroad.setPwd(null, PassParams(email, code(), "first-1"), it) } as CallResult.Success).value
        assertTrue(check().exists && check().hasPassword)
        // The password login must reach the uid that setPwd returned.
        assertEquals(set.appUid, loginByPassword("first-1").getOrThrow().appUid)

        assertEquals(AccountEndpoints.ERR_WRONG_PASSWORD,
            (answer<Unit, Unit> { Lilith0UIAbroad.changePwd(null, ChangePassParams(email, "wrong", "second-2"), it) } as CallResult.Error).errCode)
        // Once the change succeeds, the old password must no longer log in.
        assertTrue(answer<Unit, Unit> { Lilith0UIAbroad.changePwd(null, ChangePassParams(email, "first-1", "second-2"), it) }.isSuccess())
        assertTrue(loginByPassword("first-1").isFailure)

        // Resetting by code keeps the same uid, and the reset password then logs in to it.
        val reset = (answer<PassResult, Unit> { Lilith0UIAbroad.forgetPwd(null, PassParams(email, code(), "third-3"), it) } as CallResult.Success).value
        assertEquals(set.appUid, reset.appUid)
        assertEquals(set.appUid, loginByPassword("third-3").getOrThrow().appUid)
    }

    @Test
    fun forgottenPasswordOfAnUnknownEmailIsRefused() {
        // forgetPwd on an email with no account must fail with ERR_NO_ACCOUNT and must not create
        // the account.
        val result = answer<PassResult, Unit> { Lilith0UIAbroad.forgetPwd(null, PassParams(email, code(), "pw-1234"), it) }
        assertEquals(AccountEndpoints.ERR_NO_ACCOUNT, (result as CallResult.Error).errCode)
        assertFalse(check().exists)
    }
}
