/*
 * Holds process-wide SDK settings in one singleton. init stores the Application and the no-UI
 * flag, loads the ParkConfig.json asset as both raw text and a parsed JSONObject, and copies
 * chosen boolean Android resources into a bundle. initConfiguration later supplies the
 * environment, env id, publisher and area, and the platform getters fall back to defaults for any
 * of these it leaves null. setLocale builds a locale-specific context that getContext prefers over
 * the Application, so later resource reads follow that language. Most fields are volatile, so a
 * value written on one thread is seen by readers on others.
 */
package com.galnotra.sdk.base.config

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.galnotra.sdk.base.model.ComplicanceMode
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.base.model.LLHSDKEnvironment
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.common.constant.ParkwayEnvType
import com.galnotra.sdk.common.constant.PublisherType
import java.util.Locale
import org.json.JSONObject

/**
 * SDK配置类
 * 负责管理和组织SDK的全局配置信息，包括环境配置、区域设置、商店区域等
 *
 */
object SDKConfig {
    
    
    // 应用上下文
    @Volatile
    private var app: Application? = null
    
    // 环境配置
    @Volatile
    var llhSDKEnvironment: LLHSDKEnvironment = LLHSDKEnvironment.PRODUCTION
        /**
         * The environment changes only through initConfiguration, which copies it from the
         * supplied LLHConfiguration.
         */
        private set
    
    // 审计模式
    @Volatile
    var isAudit: Boolean = false
    
    // 语言设置
    @Volatile
    private var currentLocale: Locale = Locale.getDefault()
    /**
     * Set only by setLocale. While it is null, getContext returns the Application instead.
     */
    @Volatile
    private var overrideContext: Context? = null
    
    // 商店区域
    private var storeRegion: String? = ""
    
    // SLS信息
    @Volatile
    private var slsInfo: String? = null
    
    // SDK配置
    @get:JvmName("configParamsValue")
    val configParams = ConfigParmsInfo()

    fun getConfigParams(): ConfigParmsInfo = configParams
    
    /**
     * Filled by init with the boolean resource values. readOnlyConfigBundle hands out a copy of
     * it, so holders of that copy cannot change this one.
     */
    val writableConfigBundle: Bundle = Bundle()
    
    // ParkGame配置相关
    private var parkConfigJson: String? = null
    /**
     * This is the parsed form of parkConfigJson, and setParkConfigJson always sets both together.
     * It stays null when the text is null, blank or not a valid JSON object.
     */
    @Volatile
    private var parkConfig: JSONObject? = null
    
    // 是否为无UI模式
    @Volatile
    var isWithoutUI : Boolean = false
        /**
         * Set only by init.
         */
        private set

    // 是否弹出自定义弹窗
    @Volatile
    var isShowCustomDialog = false

    // 是否支持EEA相关
    @Volatile
    var isEEA = false
    
    // 是否使用触媒广告ak
    @Volatile
    var isUseAdKit = false

    /**
     * Holds a default LLHConfiguration until initConfiguration replaces it. getEnvId, getPublisher
     * and getArea read from this object.
     */
    @Volatile
    private var configuration : LLHConfiguration = LLHConfiguration()
    
    /**
     * 获取应用上下文
     */
    @get:JvmName("applicationValue")
    val application: Application?
        get() = app

    fun getApplication(): Application? = app
    
    /**
     * 初始化SDK配置
     * @param application 应用上下文
     * @param isWithoutUI 是否为无UI模式
     */
    fun init(application: Application, isWithoutUI:Boolean) {
        // The Application must be stored first, because the resource reads below resolve their
        // context through getContext.
        this.app = application
        // a locale context made from an earlier Application is made again from this one
        overrideContext?.let { overrideContext = application.createConfigurationContext(it.resources.configuration) }
        this.isWithoutUI = isWithoutUI
        // If the asset text is null, blank or invalid JSON, parkConfig stays null and
        // hasParkConfig returns false.
        setParkConfigJson(AndroidResConfig.readContentFromAsset(application, "ParkConfig.json"))
        initConfigBundleFromAndroidRes()
    }

    private fun initConfigBundleFromAndroidRes() {
        // Only these keys are copied. Each gets its resource value, with false passed as the
        // default.
        val keys = arrayOf(
            "lilith_sdk_is_foreign",
            "lilith_sdk_switcher_pay_google",
        )
        for (key in keys) {
            writableConfigBundle.putBoolean(key, getAndroidBoolRes(key))
        }
    }
    
    // ==================== 环境配置方法 ====================
    /**
     * 初始化SDK配置
     * @param configuration SDK配置
     */
    fun initConfiguration(configuration: LLHConfiguration) {
        this.configuration  = configuration
        // Copied so that llhSDKEnvironment always matches the configuration last supplied.
        this.llhSDKEnvironment = configuration.llHSDKEnvironment
    }

    // ==================== Android资源获取方法 ====================
    private fun getAndroidBoolRes(key: String, defValue: Boolean = false): Boolean {
        // Resolves through getContext, so after setLocale the value comes from the locale-specific
        // context.
        return AndroidResConfig.getConfigValue(getContext(), key, defValue)!!
    }
    
    private fun getAndroidStringRes(key: String, defValue: String = ""): String {
        return AndroidResConfig.getConfigValue(getContext(), key, defValue)!!
    }
    
    private fun getAndroidIntegerRes(key: String, defValue: Int = -1): Int {
        return AndroidResConfig.getConfigValue(getContext(), key, defValue)!!
    }
    
    // ==================== ParkGame配置方法 ====================
    fun getParkConfigString(key: String): String {
        // Returns "" when no park config is loaded, and also when the key is missing, because
        // optString does this.
        return parkConfig?.optString(key) ?: ""
    }
    
    fun hasParkConfig(): Boolean {
        return parkConfig != null
    }
    
    /**
     * Returns null when there is no config, the key is absent or the value is not an array.
     * Otherwise it keeps only the non-empty entries in order; for example ["a","",3] gives
     * ["a","3"].
     */
    fun getParkConfigStringList(key: String): List<String>? {
        return run {
            parkConfig?.let { config ->
                if (!config.has(key)) return@run null
                val list = config.optJSONArray(key) ?: return@run null
                val values = ArrayList<String>(list.length())
                for (i in 0..list.length() - 1) {
                    val value = list.optString(i)
                    if (value.isNotEmpty()) values.add(value)
                }
                values
            }
        }
    }

    fun getParkConfigJson(): String? = parkConfigJson

    fun setParkConfigJson(content: String?) {
        parkConfigJson = content
        // Setting new text always re-parses it, so the two fields cannot drift apart.
        parkConfig = parseParkConfig(content)
    }

    fun setSlsInfo(content: String?) {
        slsInfo = content
    }

    fun getSlsInfo(): String? = slsInfo
    
    private fun parseParkConfig(content: String?): JSONObject? {
        if (content.isNullOrBlank()) return null
        // A parse failure is swallowed and turned into null instead of being thrown.
        return try { JSONObject(content) } catch (e: Exception) { null }
    }
    
    // ==================== Getter/Setter方法 ====================
    
    
    /**
     * 获取上下文
     * 优先返回覆盖上下文（用于多语言支持），否则返回应用初始化的上下文
     * @return 上下文对象
     */
    fun getContext(): Context? {
        return overrideContext ?: app
    }
    
    /**
     * 判断是否为调试模式
     * @return true表示调试模式，false表示正式环境
     */
    fun isDebug(): Boolean {
        return this.configParams.isSDKDebug()
    }
    
    
    /**
     * 获取设置的语言环境
     * @return 当前设置的Locale对象
     */
    fun getLocale(): Locale {
        return currentLocale
    }
    
    /**
     * 设置语言环境
     * @param locale 要设置的Locale对象
     */
    fun setLocale(locale: Locale) {
        // When app is null, overrideContext becomes null and getContext still returns null.
        this.currentLocale = locale
        val configuration = Configuration()
        configuration.setLocale(locale)
        overrideContext = app?.createConfigurationContext(configuration)
    }
    
    /**
     * 获取商店区域
     * @return 当前设置的商店区域
     */
    fun getStoreRegion(): String? {
        return storeRegion
    }
    
    /**
     * 设置商店区域
     * @param storeRegion 商店区域标识
     */
    fun setStoreRegion(storeRegion: String?) {
        this.storeRegion = storeRegion
    }
    
    /**
     * 获取当前Parkway环境配置
     * @return 当前使用的ParkwayEnvType环境类型
     */
    fun getCurrentParkwayEnv(): ParkwayEnvType {
        // Maps the raw env value from configParams to the ParkwayEnvType enum.
        return ParkwayEnvType.fromParkwayEnv(configParams.getParkwayEnv())
    }
    
    // ==================== 平台特定方法 ====================
    /**
     * 是否为发行模式
     * @return true表示发行模式，false表示非发行模式
     */
    fun isPublication(): Boolean {
        // Returns false before init has supplied a context, even when park config is loaded.
        // Otherwise it reads park_compliance_mode, which is false when the key is absent.
        if(getContext() == null){
            return false
        }
        return parkConfig?.optBoolean("park_compliance_mode", false) ?: false
    }

    fun isComplicanceMode(): ComplicanceMode {
        if(getContext() == null){
            return ComplicanceMode.UNKNOW
        }
        // A region is only reported when publication mode is on. For example,
        // park_game_publish_region "taiwan" gives TAIWAN, while any other value or a missing key
        // gives UNKNOW.
        if(isPublication() == false){
            return ComplicanceMode.UNKNOW
        }
        val value = parkConfig?.optString("park_game_publish_region")
        return when (value) {
            "mainland" -> ComplicanceMode.DOMESTIC
            "taiwan" -> ComplicanceMode.TAIWAN
            "vietnam" -> ComplicanceMode.VIETNAM
            else -> ComplicanceMode.UNKNOW
        }
    }
    
    /**
     * 是否为国外版本（默认 false）
     * @return true表示国外版本，false表示国内版本
     */
    fun isForeign(): Boolean {
        // Reads the resource on every call instead of reading the copy in writableConfigBundle.
        return getAndroidBoolRes("lilith_sdk_is_foreign", false)
    }

    fun isFarlight(): Boolean {
        return getPublisher() == PublisherType.TYPE_FARLIGHT
    }

    fun getEnvId(): String {
        // When the configuration has no value, the defaults are "" for the env id, TYPE_LILITH for
        // the publisher and TYPE_ABROAD for the area.
        return configuration.getEnvId() ?:""
    }

    fun getPublisher(): PublisherType {
        return configuration.getPublisherType() ?: PublisherType.TYPE_LILITH
    }

    fun getArea():AreaCodeType {
        return configuration.getAreaCodeType() ?:AreaCodeType.TYPE_ABROAD
    }

    fun isVietnam(): Boolean {
        // Both checks must pass: the area must be Vietnam and the foreign resource flag must be
        // true.
        return getArea() == AreaCodeType.TYPE_VIETNAM && isForeign()
    }


    // ==================== 配置读取 ====================

    val readOnlyConfigBundle: Bundle
        get() = Bundle(writableConfigBundle)

    // Property forms of the getters above, for the Kotlin callers that read them as properties.
    @get:JvmName("contextValue") val context: Context? get() = getContext()
    @get:JvmName("envIdValue") val envId: String get() = getEnvId()
    @get:JvmName("publisherValue") val publisher: PublisherType get() = getPublisher()
    @get:JvmName("localeValue") val locale: Locale get() = getLocale()
    @get:JvmName("isForeignValue") val isForeign: Boolean get() = isForeign()
    @get:JvmName("isFarlightValue") val isFarlight: Boolean get() = isFarlight()
    @get:JvmName("isPublicationValue") val isPublication: Boolean get() = isPublication()
    @get:JvmName("isVietnamValue") val isVietnam: Boolean get() = isVietnam()
    @get:JvmName("isDebugValue") val isDebug: Boolean get() = isDebug()
    
}
