/*
 * Checks the remembered-account store in AutoLoginUtil: newest-first order, a cap of ten entries,
 * token refresh, encryption in storage and deletion by login type. setUp installs a random AES-256
 * key through CredentialCipher's test hook, and tearDown clears the hook.
 */
package com.galnotra.sdk.base.autologin

import android.app.Application
import android.content.Context
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.CredentialCipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoLoginUtilTest {
    @Before
    fun setUp() {
        accountSdk()
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        CredentialCipher.setKeyProviderForTest { key }
    }

    @After
    fun tearDown() = CredentialCipher.setKeyProviderForTest(null)

    /**
     * The token "token-<uid>" is plain text that the raw stored value can be searched for.
     */
    private fun user(uid: Long, type: LoginType = LoginType.TYPE_QUICK_LOGIN) = AutoLoginUser(uid, "token-$uid", type, "n$uid", uid)

    private fun uids() = AutoLoginUtil.getReversedAutoLoginUsers().map { it.appUid }

    @Test
    fun rememberedAccountsAreNewestFirstAtMostTenAndTheirTokensEncryptedAtRest() {
        (1L..11L).forEach { AutoLoginUtil.putAutoLoginUser(user(it)) }
        // After eleven puts only the newest ten remain, so uid 1 is dropped.
        assertEquals((11L downTo 2L).toList(), uids())

        AutoLoginUtil.refreshAutoLoginUserToken(5L, "fresh")
        // Refreshing a token moves that account to the front and adds no entry, so the count stays
        // at 10.
        assertEquals(listOf(5L, 11L, 10L), uids().take(3))
        assertEquals("fresh", AutoLoginUtil.getAutoLoginUser(5L)!!.appToken)
        assertEquals(10, uids().size)

        // Reads the raw preference value. Neither plain token may appear in it.
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("lilith_sdk_sp", Context.MODE_PRIVATE)
            .getString("auto_login_users", "")!!
        assertFalse(stored.contains("token-11") || stored.contains("fresh"))

        AutoLoginUtil.putAutoLoginUser(user(20L, LoginType.TYPE_EMAIL_LOGIN))
        // Deleting by quick-login type removes all ten quick-login accounts and leaves only the
        // email one.
        AutoLoginUtil.deleteAutoLoginUserByLoginType(LoginType.TYPE_QUICK_LOGIN)
        assertEquals(listOf(20L), uids())
    }
}
