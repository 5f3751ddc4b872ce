/*
 * Covers credential storage in ObjectSaveUtil backed by CredentialCipher, the key-miss decision
 * rules, and InstallIdManager. Tests inject a key through setKeyProviderForTest, and tearDown
 * clears it, so a test that sets no provider runs with no cipher available. Stored details are
 * read back through readObjectSecure, which takes both the encrypted key and the legacy plaintext
 * key.
 */
package com.galnotra.sdk.common.util

import android.app.Application
import android.content.Context
import com.galnotra.sdk.base.config.SDKConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CredentialStoreTest {
    private lateinit var app: Application
    private val detail = arrayListOf("uid-1001", "token-abcdef")
    /**
     * Re-fetches the "login_data_save" preferences on each access.
     */
    private val prefs get() = app.getSharedPreferences("login_data_save", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, false)
    }

    @After
    fun tearDown() = CredentialCipher.setKeyProviderForTest(null)

    /**
     * Each call makes a new random 256-bit AES key, so two calls never share a key.
     */
    private fun aesKey() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test
    fun legacyPlaintextUserDetailIsMigratedToCiphertextAndReadBack() {
        val key = aesKey()
        CredentialCipher.setKeyProviderForTest { key }
        ObjectSaveUtil.saveObject(app, ObjectSaveUtil.USER_DETAIL_KEY, detail)
        // A legacy single-value entry; the migration below also removes USER_KEY.
        ObjectSaveUtil.saveObject(app, "old login")

        ObjectSaveUtil.migrateUserDetail(app)

        assertFalse(prefs.contains(ObjectSaveUtil.USER_DETAIL_KEY))
        assertFalse(prefs.contains(ObjectSaveUtil.USER_KEY))
        val stored = prefs.getString(ObjectSaveUtil.USER_DETAIL_SECURE_KEY, null)!!
        assertTrue(CredentialCipher.isEncrypted(stored))
        // The token's hex form must not appear in the stored value, so it is not simply
        // hex-encoded.
        assertFalse(stored.contains(ObjectSaveUtil.bytesToHexString("token-abcdef".toByteArray())!!))
        assertEquals(detail, ObjectSaveUtil.readObjectSecure(app, ObjectSaveUtil.USER_DETAIL_SECURE_KEY, ObjectSaveUtil.USER_DETAIL_KEY))

        CredentialCipher.setKeyProviderForTest { aesKey() }
        // Decrypting with a different key yields null instead of throwing.
        assertNull(CredentialCipher.decrypt(stored))
    }

    @Test
    fun withoutAKeystoreTheDetailIsKeptAsPlaintextAndStillRead() {
        // No provider is set and Robolectric has no keystore, so encryption is unavailable.
        assertFalse(CredentialCipher.isAvailable())
        assertNull(CredentialCipher.encrypt("secret"))
        // The secure save returns false, yet it still writes the detail as plaintext under the
        // legacy key.
        assertFalse(ObjectSaveUtil.saveObjectSecure(app, ObjectSaveUtil.USER_DETAIL_SECURE_KEY, ObjectSaveUtil.USER_DETAIL_KEY, detail))
        assertTrue(prefs.contains(ObjectSaveUtil.USER_DETAIL_KEY))
        assertEquals(detail, ObjectSaveUtil.readObjectSecure(app, ObjectSaveUtil.USER_DETAIL_SECURE_KEY, ObjectSaveUtil.USER_DETAIL_KEY))

        // A file-based round trip through serialization must return an equal list.
        ObjectSaveUtil.saveSerializableFile(app, detail, "users")
        assertEquals(detail, ObjectSaveUtil.readSerializableFile<ArrayList<String>>(app, "users"))
    }

    @Test
    fun aMissingKeyIsRebuiltOnlyWhenItIsReallyGone() {
        val s = android.os.Build.VERSION_CODES.S
        // At S, TRANSIENT and SYSTEM failures degrade whatever the other arguments are.
        assertEquals(KeyMissAction.DEGRADE, decideKeyMiss(s, KeyFailure.TRANSIENT, true, 5))
        assertEquals(KeyMissAction.DEGRADE, decideKeyMiss(s, KeyFailure.SYSTEM, false, 0))
        // Below S, OTHER generates a new key.
        assertEquals(KeyMissAction.GENERATE, decideKeyMiss(s - 1, KeyFailure.OTHER, false, 0))
        // NOT_FOUND generates at once at S; below S, a last argument of 0 only counts the miss and
        // a 1 rebuilds.
        assertEquals(KeyMissAction.GENERATE, decideKeyMiss(s, KeyFailure.NOT_FOUND, true, 0))
        assertEquals(KeyMissAction.COUNT_MISS, decideKeyMiss(s - 1, KeyFailure.NOT_FOUND, true, 0))
        assertEquals(KeyMissAction.REBUILD, decideKeyMiss(s - 1, KeyFailure.NOT_FOUND, true, 1))
        // CORRUPTED rebuilds at once.
        assertEquals(KeyMissAction.REBUILD, decideKeyMiss(s, KeyFailure.CORRUPTED, true, 0))
        // causeChain flattens the nested causes, and keystoreInternalCode finds "-49" in the
        // innermost message.
        val chain = causeChain(Exception("a", Exception("b", Exception("failed, internal Keystore code: -49"))))
        assertEquals("-49", keystoreInternalCode(chain))
    }

    @Test
    fun theInstallIdIsMadeOnceFromTheAndroidIdAndTheFirstLaunchTime() {
        // No install id exists before generateIfAbsent runs.
        assertEquals("", AppUtils.getInstallId())
        InstallIdManager.recordFirstLaunchTimeIfAbsent()
        val first = SPUtil.getLong("first_launch_time", 0L)
        val id = InstallIdManager.generateIfAbsent(app)
        // The id has three parts joined by '_': 16 hex characters, 15 hex characters, and the
        // recorded first launch time.
        val parts = id.split('_')
        assertEquals(3, parts.size)
        assertTrue(parts[0].matches(Regex("[0-9a-f]{16}")))
        assertTrue(parts[1].matches(Regex("[0-9a-f]{15}")))
        assertEquals(first.toString(), parts[2])
        // A second call returns the stored id instead of making a new one.
        assertEquals(id, InstallIdManager.generateIfAbsent(app))
        assertEquals(id, AppUtils.getInstallId())
        // A null input still yields a hash of the same 16-character width.
        assertEquals("0000000000000000", InstallIdManager.deviceHash(null))
    }
}
