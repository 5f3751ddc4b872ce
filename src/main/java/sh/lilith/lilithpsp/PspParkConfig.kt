/*
 * Resolves the PSP AppID, the customer-service email and the server region from Park config values
 * read through SDKConfig, and trims every value on each read. Nothing is cached: mode and source
 * are worked out again on every call, so a change to the Park config takes effect at once. The
 * only value held here is the manually supplied AppID, which getPspAppId consults only in MANUAL
 * mode.
 */
package sh.lilith.lilithpsp

import com.galnotra.sdk.base.config.SDKConfig

/**
 * PSP AppID 的 Park 配置工具类。
 *
 * [PSP AppID]
 *   Park 配置 park_psp_id 与 park_server_region 均非空时为 CONFIG_DRIVEN 模式，直接使用 park_psp_id；
 *   否则为 MANUAL 模式，优先使用 [updatePspAppId] 设置的值，为空时回退到 park_psp_id。
 *
 * [客服邮箱兜底]
 *   触发条件：PSP AppID 为空且客服邮箱非空。
 */
object PspParkConfig {

    const val MODE_CONFIG_DRIVEN = "CONFIG_DRIVEN"
    const val MODE_MANUAL = "MANUAL"
    const val SOURCE_MANIFEST = "manifest"
    const val SOURCE_PARK_CONFIG = "ParkConfig.json"

    @JvmField
    @Volatile
    var pspDebugManuallySet: Boolean = false

    /**
     * Holds the trimmed value from updatePspAppId; an empty value means no manual id. The field is
     * volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    private var manualPspAppId: String = ""

    /**
     * Both park_psp_id and park_server_region must be non-empty after trimming; for example, an id
     * with a blank region still counts as MANUAL.
     */
    @JvmStatic
    fun isConfigDriven(): Boolean =
        getParkConfigPspId().isNotEmpty() && serverRegion.isNotEmpty()

    @JvmStatic
    fun getMode(): String =
        if (isConfigDriven()) MODE_CONFIG_DRIVEN else MODE_MANUAL

    @JvmStatic
    fun getConfigSource(): String =
        if (isConfigDriven()) SOURCE_PARK_CONFIG else SOURCE_MANIFEST

    @JvmStatic
    fun updatePspAppId(pspAppId: String?) {
        manualPspAppId = (pspAppId ?: "").trim()
    }

    /**
     * In MANUAL mode the manual value wins. For example, a manual "" with park_psp_id "abc" and an
     * empty region gives "abc". The volatile field is copied once, so the emptiness check and the
     * return use the same value.
     */
    @JvmStatic
    fun getPspAppId(): String {
        if (isConfigDriven()) {
            return getParkConfigPspId()
        }
        val manual = manualPspAppId
        return (if (manual.isEmpty()) getParkConfigPspId() else manual).trim()
    }

    @JvmStatic
    fun getCustomerServiceEmail(): String = getParkConfigCustomerServiceEmail()

    /**
     * Null and whitespace-only inputs count as empty. So a blank id with a non-blank email gives
     * true, while a non-blank id gives false whatever the email.
     */
    @JvmStatic
    fun shouldShowEmailFallback(pspAppId: String?, customerServiceEmail: String?): Boolean =
        (pspAppId ?: "").trim().isEmpty() && (customerServiceEmail ?: "").trim().isNotEmpty()

    private fun getParkConfigPspId(): String =
        SDKConfig.getParkConfigString("park_psp_id").trim()

    private fun getParkConfigCustomerServiceEmail(): String =
        SDKConfig.getParkConfigString("customer_service_email").trim()

    /**
     * The custom getter re-reads and trims the region on every access instead of storing it.
     */
    private val serverRegion: String
        get() = SDKConfig.getParkConfigString("park_server_region").trim()

    /**
     * 仅当 region == "farlight" 时返回 true。
     */
    @JvmStatic
    fun isFarlight(): Boolean =
        serverRegion == "farlight"

    @JvmStatic
    fun getParkServerRegion(): String = serverRegion
}
