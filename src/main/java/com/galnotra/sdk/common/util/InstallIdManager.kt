/*
 * Builds and keeps one identifier per install, made of a hash derived from ANDROID_ID, random hex
 * and a seconds timestamp, and stores it and the first-launch time in SPUtil. Callers read it with
 * get, and generateIfAbsent either returns the stored value or builds a new one through build,
 * deviceHash and randomHex, then saves it. The timestamp part comes from first_launch_time only
 * when recordFirstLaunchTimeIfAbsent has already stored a positive value, so that call must come
 * first to affect the ID.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 安装 ID（install_id）生成器。
 *
 * ## 格式
 *
 * `<device_hash>_<random15>_<unix_seconds>`，三段均为 hex / 数字，下划线分隔：
 *
 * - `device_hash`：对 ANDROID_ID（小写、UTF-8）做 `SHA-256` 后取前 `16` hex，
 *   原始 ANDROID_ID 不出现在 `install_id` 中；
 *   标识为空或计算出错时退化为固定 16 位的 `0`，不影响拼接。
 * - `random15`：`SecureRandom` 产生的 `15` 位 hex。
 * - `unix_seconds`：已记录的首次启动时间（秒），未记录时取生成瞬间的秒级时间戳。
 *
 * ## 生命周期
 *
 * 生成后写入 [SPUtil]：**已存在则复用**，缺失则生成并落盘。
 */
object InstallIdManager {
    private const val TAG = "InstallIdManager"

    /** 持久化 key（随 SPUtil 落盘）。 */
    const val KEY_INSTALL_ID = "install_id"

    /** 首次启动时刻（Unix 秒）。只在缺失时写入一次。 */
    const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"

    /** device_hash 取 SHA-256 前 16 hex。 */
    private const val DEVICE_HASH_LENGTH = 16

    /** random 段 hex 长度。 */
    private const val RANDOM_LENGTH = 15

    /** 空 / 未知设备标识的退化值：16 个 `0`（`0` 亦为 hex 字符）。 */
    private val EMPTY_DEVICE_HASH = "0".repeat(DEVICE_HASH_LENGTH)

    /**
     * Created lazily on the first randomHex call and then reused for every later ID.
     */
    private val secureRandom: SecureRandom by lazy { SecureRandom() }

    /**
     * 读取已持久化的 `install_id`。
     *
     * @return 已存在的 `install_id`（3 段格式）；尚未生成时返回空串 `""`。
     */
    @JvmStatic
    fun get(): String = SPUtil.getString(KEY_INSTALL_ID, "").orEmpty()

    /**
     * 记录首次启动时刻（Unix 秒）；已存在则保持原值，不覆盖。
     */
    @JvmStatic
    fun recordFirstLaunchTimeIfAbsent() {
        // Checks whether the key exists, not its value, so any stored number is kept, even one
        // that generateIfAbsent would ignore because it is not positive.
        if (!SPUtil.contains(KEY_FIRST_LAUNCH_TIME)) {
            SPUtil.put(KEY_FIRST_LAUNCH_TIME, nowSeconds())
        }
    }

    /**
     * 若 `install_id` 已存在则直接返回；否则依据 ANDROID_ID 生成新值并写入 [SPUtil]。
     * ANDROID_ID 不可用时 `device_hash` 退化为固定 16 位 `0`（仍满足 3 段格式）。
     *
     * @param context 用于读取 ANDROID_ID。
     */
    @JvmStatic
    @Throws(IOException::class)
    fun generateIfAbsent(context: Context?): String {
        // ANDROID_ID is passed as a lambda, so it is only read when no ID is stored yet, because
        // the early return in the overload below comes before the lambda is called.
        return generateIfAbsent { DeviceUtils.getAndroidId(context) }
    }

    /**
     * The read, build and write steps run under the object's monitor, so two threads calling at
     * the same time cannot store two different IDs.
     */
    @Synchronized
    @Throws(IOException::class)
    internal fun generateIfAbsent(androidId: () -> String?): String {
        get().takeIf { it.isNotEmpty() }?.let { return it }

        // 已记录首次启动时间时用它作时间戳段，否则取当前时间。
        val firstLaunchSec = SPUtil.getLong(KEY_FIRST_LAUNCH_TIME, 0L)

        // With a null ANDROID_ID and no stored launch time, the result looks like
        // 0000000000000000_<15 hex>_<current seconds>.
        val installId = build(
            androidId = androidId(),
            random = randomHex(RANDOM_LENGTH),
            timestampSeconds = if (firstLaunchSec > 0) firstLaunchSec else nowSeconds(),
        )
        SPUtil.put(KEY_INSTALL_ID, installId)
        LLog.d(TAG, "generate install_id: $installId, firstLaunchTime=$firstLaunchSec")
        return installId
    }

    /** 拼装 3 段 `<device_hash>_<random>_<unix_seconds>`（纯函数，便于单测）。 */
    internal fun build(androidId: String?, random: String, timestampSeconds: Long): String =
        "${deviceHash(androidId)}_${random}_$timestampSeconds"

    /**
     * `device_hash`：ANDROID_ID 的 SHA-256 前 [DEVICE_HASH_LENGTH] hex。
     * 空 / null / 异常（如 SHA-256 不可用）→ [EMPTY_DEVICE_HASH]。
     */
    internal fun deviceHash(androidId: String?): String {
        if (androidId.isNullOrEmpty()) return EMPTY_DEVICE_HASH
        return try {
            // 统一按小写 UTF-8 计算 hash。
            MessageDigest.getInstance("SHA-256")
                .digest(androidId.lowercase().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .substring(0, DEVICE_HASH_LENGTH)
        } catch (e: Exception) {
            LLog.e(TAG, "device hash error", e)
            EMPTY_DEVICE_HASH
        }
    }

    /** `SecureRandom` 产生 [length] 个 hex 字符（取字节十六进制字符串前 [length] 位）。 */
    private fun randomHex(length: Int): String {
        // For length 15, (15 + 1) / 2 = 8 bytes give 16 hex characters, and substring keeps the
        // first 15.
        val bytes = ByteArray((length + 1) / 2)
        secureRandom.nextBytes(bytes)
        // "%02x" turns each byte, negative ones included, into exactly two hex characters, so
        // there are always at least length characters to cut.
        return bytes.joinToString("") { "%02x".format(it) }.substring(0, length)
    }

    /** 当前 Unix 秒级时间戳。 */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L
}
