package com.galnotra.sdk.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.base.spi.ModuleLoader
import com.galnotra.sdk.common.constant.ParkwayEnvType
import com.galnotra.sdk.common.util.InstallIdManager
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.context.SDKContext
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo
import com.galnotra.sdk.lifecycle.SDKLifecycle
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * The SDK's process-wide runtime: the application, the SDK lifecycle, the modules, the observers
 * of activity lifecycles and of server answers, and the copy of the parkway config into the
 * settings.
 */
class SDKRuntime private constructor() : SDKContext {
    private var app: Application? = null
    override val application: Application
        get() = app ?: throw IllegalStateException("SDKRuntime.init not called")
    val applicationContext: Context
        get() = application
    override var lifecycle = SDKLifecycle(this)
        private set
    override val threadManager: ThreadManager
        get() = ThreadManager.getInstance()
    val writableConfigInfo: Bundle
        get() = SDKConfig.writableConfigBundle
    val configParmsInfo: ConfigParmsInfo
        get() = SDKConfig.configParams

    private val activityObservers = CopyOnWriteArrayList<ActivityLifeCycleObserver>()
    private val observers = CopyOnWriteArrayList<Any>()
    private val managers = HashMap<Int, Any>()

    /**
     * Once per process: keeps the application, follows its activities for the observers, loads the
     * modules and moves the SDK lifecycle to Initialized.
     */
    @Synchronized
    fun init(application: Application) {
        if (app === application) return
        // A new Application is a new process: the SDK starts over.
        if (app != null) unInit()
        app = application
        InstallIdManager.recordFirstLaunchTimeIfAbsent()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = observersOf(activity).forEach { it.onResume() }
            override fun onActivityDestroyed(activity: Activity) = observersOf(activity).forEach { it.onDestroy() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        val loaders = ServiceLoader.load(ModuleLoader::class.java, ModuleLoader::class.java.classLoader).iterator()
        while (true) {
            try {
                if (!loaders.hasNext()) break
                loaders.next().load(this)
            } catch (e: Throwable) {
                LLog.e(TAG, "module load failed", e)
            }
        }
        runBlocking { lifecycle.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Initialized, null) } }
    }

    /** The app terminates: back to the state before init, so that the next init(app) starts the SDK over. */
    @Synchronized
    fun unInit() {
        app = null
        lifecycle = SDKLifecycle(this)
        activityObservers.clear()
        observers.clear()
        managers.clear()
    }

    private fun observersOf(activity: Activity) =
        activityObservers.filter { it.activityClassName == activity.javaClass.name }

    /** Hands an activity result the SDK was given to the observers of that activity's class. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        observersOf(activity).forEach { it.onActivityResult(requestCode, resultCode, data) }

    fun addObserver(observer: ActivityLifeCycleObserver, priority: Int) {
        if (!activityObservers.contains(observer)) activityObservers.add(observer)
    }

    /** Observers of server answers (ThirdAuthObserver, ...), found by their handlers with observersOf. */
    fun addObserver(observer: Any) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun deleteObserver(observer: Any?) {
        activityObservers.remove(observer)
        observers.remove(observer)
    }

    fun <T> observersOf(type: Class<T>): List<T> = observers.filterIsInstance(type)

    /** The manager registered under the id (1 = Facebook), made on first use. */
    @Synchronized
    fun getManager(id: Int): Any? = managers[id] ?: MANAGERS[id]?.let {
        Class.forName(it).getDeclaredConstructor().newInstance().also { m -> managers[id] = m }
    }

    /** The feature switches of the parkway config, as ints under their names. */
    fun initParkWaySwitch(writable: Bundle, info: ParkWayInfo) {
        val switches = info.featureSwitch ?: return
        writable.putInt("login_qq", switches.loginQq ?: 0)
        writable.putInt("login_wechat", switches.loginWechat ?: 0)
        writable.putInt("login_weibo", switches.loginWeibo ?: 0)
        writable.putInt("p_wechat", switches.pWechat ?: 0)
        writable.putInt("login_google", switches.loginGoogle ?: 0)
        writable.putInt("login_google_play_games_services", switches.loginGooglePalyGamesServices ?: 0)
    }

    /** The app's ids and server addresses from the parkway config; a non-prod environment is SDK debug. */
    fun initConfigInfo(config: ConfigParmsInfo, info: ParkWayInfo) {
        info.appInfo?.appId?.let { config.appId = it }
        info.appInfo?.gameId?.let { config.gameId = it }
        info.packInfo?.packName?.let { config.packName = it }
        info.metaInfo?.environment?.let {
            config.parkwayEnv = it
            config.isSDKDebug = !ParkwayEnvType.isProd(it)
        }
        info.hostInfo?.let { hosts ->
            hosts.sdkHostList?.let { config.sdkHostList = it }
            hosts.h5HostUrl?.let { config.h5HostUrl = it }
            hosts.accountCenterHost?.let { config.accountCenterHost = it }
            hosts.plutoMallUrl?.let { config.plutoMallUrl = it }
            hosts.webCashierUrl?.let { config.webCashierUrl = it }
        }
    }

    fun initReportJsonInfo(config: ConfigParmsInfo, info: ReportJsonInfo) {
        SDKConfig.isUseAdKit = info.adkitGreyScale == 1
    }

    companion object {
        private const val TAG = "SDKRuntime"
        private val MANAGERS = mapOf(1 to "com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager")
        private val instance = SDKRuntime()

        @JvmStatic
        fun getInstance(): SDKRuntime = instance
    }
}
