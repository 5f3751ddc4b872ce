/*
 * Encrypts and decrypts locally stored credential strings with an AES-GCM key held in
 * AndroidKeyStore. Both directions get the key through key(). That function returns a
 * test-injected key, the cached key, or a key loaded once under a lock by loadKeyOnce. A load
 * failure sets unavailable, so later calls return null without touching Keystore again in this
 * process. KeyStoreApi23 reads or generates the key. When the key is missing, it asks
 * decideKeyMiss, using flags persisted through SPUtil, whether to degrade, count the miss, rebuild
 * or generate.
 */
package com.galnotra.sdk.common.util

import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.galnotra.sdk.base.config.SDKConfig

import java.security.Key
import java.security.KeyStore
import java.security.UnrecoverableKeyException

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import kotlin.io.encoding.Base64

/**
 * SDK 本地缓存的登录凭证加密存取门面(AndroidKeyStore 中的 AES-GCM 密钥)。
 *
 * 写入:[encrypt] 返回带 [PREFIX] 的 Base64 密文;空输入 / 密钥不可用 / 加密失败时返回 null。
 *
 * 读取:[decrypt] 仅解密带 [PREFIX] 的密文;不带前缀、密钥不可用或解密失败一律返回 null。
 */
object CredentialCipher {

    /**
     * Stored ciphertext is PREFIX followed by Base64 of the AESGCM.e output. Changing it makes
     * earlier values undecryptable, because decrypt rejects anything without the current prefix.
     */
    internal const val PREFIX = "lsenc1:"
    private const val TAG = "CredentialCipher"
    /**
     * The key is looked up by this alias, so a different alias means the old key is not found and
     * existing ciphertext cannot be decrypted.
     */
    private const val KEY_ALIAS = "lilith_sdk_credential_aes_v1"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val KEY_SIZE = 256

    /**
     * This is written inside the synchronized loadKeyOnce and read without a lock in key().
     * Volatile makes the write visible to that lock-free path.
     */
    @Volatile
    private var cachedKey: SecretKey? = null

    /**
     * Once true, key() returns null for the rest of the process. Only setKeyProviderForTest(null)
     * clears it.
     */
    @Volatile
    private var unavailable = false

    /** 测试注入:置非空 provider 时绕开 Keystore,直接使用其返回的密钥。 */
    @Volatile
    private var keyProviderForTest: (() -> SecretKey?)? = null

    @JvmStatic
    fun isEncrypted(stored: String?): Boolean = stored != null && stored.startsWith(PREFIX)

    @JvmStatic
    fun isAvailable(): Boolean {
        // The first call may trigger a Keystore load or key generation.
        return try {
            key() != null
        } catch (_: Throwable) {
            false
        }
    }

    /** 返回带 [PREFIX] 的密文；空/密钥不可用/失败 返回 null。 */
    @JvmStatic
    fun encrypt(plain: String?): String? {
        // Null and empty input both give null, the same result as a failure.
        if (plain.isNullOrEmpty()) return null
        return try {
            val secretKey = key() ?: return null
            PREFIX + Base64.encode(AESGCM.e(plain, secretKey))
        } catch (throwable: Throwable) {
            // Only the describeSafely summary is logged, never the plaintext or the raw exception
            // message.
            LLog.w(TAG, "encrypt failed: ${describeSafely(throwable)}")
            null
        }
    }

    /** 带 [PREFIX] 的密文解密；失败返回 null。不带前缀返回 null。 */
    @JvmStatic
    fun decrypt(stored: String?): String? {
        if (stored == null || !stored.startsWith(PREFIX)) return null
        return try {
            val secretKey = key() ?: return null
            // PREFIX is stripped before Base64 decoding. Any throwable from decoding or from
            // AESGCM.d ends in the catch and yields null.
            AESGCM.d(Base64.decode(stored.substring(PREFIX.length)), secretKey)
        } catch (throwable: Throwable) {
            LLog.w(TAG, "decrypt failed: ${describeSafely(throwable)}")
            null
        }
    }

    @JvmStatic
    fun setKeyProviderForTest(provider: (() -> SecretKey?)?) {
        keyProviderForTest = provider
        // Clearing the provider resets unavailable so the next key() tries Keystore again.
        // cachedKey is left as it is.
        if (provider == null) unavailable = false
    }

    private fun key(): SecretKey? {
        // A set provider wins even when it returns null. Neither the cache nor Keystore is
        // consulted.
        keyProviderForTest?.let { return it.invoke() }
        // 快路径无锁:读到 cachedKey 说明上一轮 loadKeyOnce 已成功,不再与 Keystore 竞争。
        cachedKey?.let { return it }
        if (unavailable) return null
        return loadKeyOnce()
    }

    @Synchronized
    private fun loadKeyOnce(): SecretKey? {
        // The check is repeated after taking the lock, because another thread may have loaded the
        // key or failed while this one waited.
        cachedKey?.let { return it }
        if (unavailable) return null
        return try {
            // Context 未初始化时直接返回 null,不标记为永久不可用。
            if (SDKConfig.getContext() == null) return null
            // This timestamp only feeds the timing log below.
            val start = android.os.SystemClock.elapsedRealtime()
            KeyStoreApi23.loadOrCreate().also {
                cachedKey = it
                LLog.i(TAG, "key ready cost=${android.os.SystemClock.elapsedRealtime() - start}ms")
            }
        } catch (throwable: Throwable) {
            // 标记为不可用,本进程内不再重试。
            unavailable = true
            LLog.w(TAG, "unavailable: ${describeSafely(throwable)}")
            null
        }
    }

    /**
     * 仅输出异常类型与公开信息(类名、KeyStoreException 公开字段、Keystore 内部码),
     * 不输出原始异常 message。
     *
     * 防御性包一层 try/catch:describeSafely 在失败路径里执行,
     * 不能因描述过程本身出错再让解密/加密调用方崩在日志展示上。
     */
    internal fun describeSafely(e: Throwable): String {
        return try {
            // If describing fails, only the exception's simple class name is returned.
            KeyStoreApi23.describe(e)
        } catch (_: Throwable) {
            e.javaClass.simpleName
        }
    }

    /**
     * AndroidKeyStore 密钥的读取与创建。
     *
     * 缺失分类策略:
     * - [UnrecoverableKeyException] 按 KeyStoreException 的公开字段判定,不解析 message:
     *   TRANSIENT/SYSTEM 暂时性故障 → DEGRADE(本次不可用,不删除密钥);
     *   CORRUPTED 明确密钥损坏 → REBUILD;
     *   NOT_FOUND 真正缺失 → 由 [decideKeyMiss] 结合创建标记位决议。
     * - `getKey` 抛出的其他异常由 [loadKeyOnce] 的 `catch (Throwable)` 兜底,标记为不可用。
     */
    private object KeyStoreApi23 {
        /**
         * Set once a key has been read or generated. decideKeyMiss uses it to tell a first install
         * from a key that vanished.
         */
        private const val SP_KEY_CREATED = "credential_key_created"
        /**
         * Counts consecutive misses across processes. markReady resets it to zero.
         */
        private const val SP_KEY_MISSES = "credential_key_misses"

        fun loadOrCreate(): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            val (secretKey, keyLoadFailure) = readKey(keyStore)
            // A successful read also sets the created flag and clears the miss count through
            // markReady.
            if (secretKey != null) return secretKey.markReady()
            val created = SPUtil.getBoolean(SP_KEY_CREATED, false)
            val misses = SPUtil.getInt(SP_KEY_MISSES, 0)
            // Example on API 30 with created true, misses 0 and a NOT_FOUND failure: the result is
            // COUNT_MISS, the count becomes 1 and an exception is thrown. On the next process
            // start, 1+1 reaches 2, so the entry is deleted and a new key generated.
            when (decideKeyMiss(Build.VERSION.SDK_INT, keyLoadFailure.classify(), created, misses)) {
                // Throwing leaves the key and both flags untouched. loadKeyOnce then marks the
                // cipher unavailable for this process.
                KeyMissAction.DEGRADE -> throw (keyLoadFailure ?: UnrecoverableKeyException("key missing"))
                KeyMissAction.COUNT_MISS -> {
                    SPUtil.put(SP_KEY_MISSES, misses + 1)
                    throw (keyLoadFailure ?: UnrecoverableKeyException("key missing"))
                }
                KeyMissAction.REBUILD -> {
                    // Deleting the entry discards the old key, so data encrypted with it can no
                    // longer be decrypted.
                    keyStore.deleteEntry(KEY_ALIAS)
                    LLog.w(TAG, "key deleted: ${keyLoadFailure.missReason()}")
                }
                KeyMissAction.GENERATE -> Unit
            }
            val newKey = generate().markReady()
            // created was read before markReady ran, so this logs only when an earlier key had
            // existed.
            if (created) {
                LLog.w(TAG, "key rebuilt: ${keyLoadFailure.missReason()}")
            }
            return newKey
        }

        /** 读取密钥;返回 (密钥, 读取失败原因),二者至多一个非空。 */
        private fun readKey(keyStore: KeyStore): Pair<SecretKey?, UnrecoverableKeyException?> {
            return try {
                val key: Key? = keyStore.getKey(KEY_ALIAS, null)
                when (key) {
                    is SecretKey -> key to null
                    // No entry. classify maps the resulting null failure to NOT_FOUND.
                    null -> null to null
                    else -> null to UnexpectedKeyTypeException(key.javaClass.simpleName)
                }
            } catch (e: UnrecoverableKeyException) {
                // Only UnrecoverableKeyException is caught here. Other exceptions from getKey
                // propagate to loadKeyOnce.
                null to e
            }
        }

        /** 缺失原因的安全描述。null = getKey 正常返回 null。不输出原始 message。 */
        private fun UnrecoverableKeyException?.missReason(): String =
            this?.let { describeSafely(it) } ?: "not found"

        /**
         * 不输出原始异常 message。仅输出:
         * 1) 因果链类名;
         * 2) 公开字段摘要:API 33+ 的 KeyStoreException 结构化字段(numericErrorCode/isTransientFailure/retryPolicy),
         *    以及从 message 中提取的 Keystore 内部码。
         */
        fun describe(e: Throwable): String {
            val chain = causeChain(e)
            val structured = if (Build.VERSION.SDK_INT >= 33) {
                chain.filterIsInstance<android.security.KeyStoreException>().firstOrNull()
                    ?.let { "code=${it.numericErrorCode},transient=${it.isTransientFailure},retry=${it.retryPolicy}" }
            } else null
            val internalCode = keystoreInternalCode(chain)
            val detail = listOfNotNull(
                structured,
                internalCode?.let { "km=$it" }
            )
            val names = chain.joinToString("/") { it.javaClass.simpleName }
            // Class names are joined by "/" and any details follow in parentheses. For example, a
            // two-level chain with only an internal code gives
            // "UnrecoverableKeyException/KeyStoreException(km=N)".
            return if (detail.isEmpty()) names else "$names(${detail.joinToString(",")})"
        }

        /** KeyStoreException 的结构化 API 仅 API 33+ 可用,低版本一律 OTHER。 */
        private fun UnrecoverableKeyException?.classify(): KeyFailure {
            if (this == null) return KeyFailure.NOT_FOUND
            // Below API 33, every load failure is OTHER. Once a key has been created,
            // decideKeyMiss handles OTHER through the miss counter.
            return if (Build.VERSION.SDK_INT >= 33) classifyKeyStoreFailure() else KeyFailure.OTHER
        }

        private fun UnrecoverableKeyException.classifyKeyStoreFailure(): KeyFailure {
            // UnexpectedKeyTypeException is built without a cause, so it always classifies as
            // OTHER.
            val keyStoreException = causeChain(this).filterIsInstance<android.security.KeyStoreException>().firstOrNull()
                ?: return KeyFailure.OTHER
            return when {
                // The transient check comes first, so a transient failure with code 7 still
                // degrades rather than rebuilds.
                keyStoreException.isTransientFailure -> KeyFailure.TRANSIENT
                // 7: 密钥损坏
                keyStoreException.numericErrorCode == 7 ->
                    KeyFailure.CORRUPTED
                keyStoreException.isSystemError -> KeyFailure.SYSTEM
                else -> KeyFailure.OTHER
            }
        }

        private fun SecretKey.markReady(): SecretKey {
            // Preferences are written only when a value actually changes.
            if (!SPUtil.getBoolean(SP_KEY_CREATED, false)) SPUtil.put(SP_KEY_CREATED, true)
            if (SPUtil.getInt(SP_KEY_MISSES, 0) != 0) SPUtil.put(SP_KEY_MISSES, 0)
            return this
        }

        private fun generate(): SecretKey {
            // The key is 256-bit AES for both encryption and decryption, restricted to GCM with no
            // padding.
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE)
                .build()
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).run {
                init(spec)
                generateKey()
            }
        }

        /** getKey 返回了非 SecretKey 的实现。 */
        private class UnexpectedKeyTypeException(type: String) :
            UnrecoverableKeyException("unexpected key type: $type")
    }
}
