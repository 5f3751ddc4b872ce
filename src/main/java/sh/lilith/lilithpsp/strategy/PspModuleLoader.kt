/*
 * Registers a PSP customer-service implementation under the name "psp" when the SDK loads. It then
 * hooks the SDK lifecycle so that, once configuration finishes, the SDK's debug flag is copied
 * into the PSP config. In config-driven mode the same hook also refreshes user info and starts the
 * red-point timer.
 */
package sh.lilith.lilithpsp.strategy

import com.galnotra.sdk.CustomerServiceProxy
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.spi.ModuleLoader
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.base.spi.ServiceProvider
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.context.SDKContext
import com.galnotra.sdk.lifecycle.SDKLifecycle
import com.galnotra.sdk.lifecycle.SDKLifecycleInterceptor
import sh.lilith.lilithpsp.LilithPSP
import sh.lilith.lilithpsp.PspParkConfig
import sh.lilith.lilithpsp.PspServiceImpl
import sh.lilith.lilithpsp.common.Config
import sh.lilith.lilithpsp.common.XLogParkService

/**
 * PSP 模块加载器
 * 在 Park SDK 初始化时注册 PSP 服务，并在 SDKLifecycle.Configured 时同步 debug 配置。
 *
 * config-driven 模式下，Configured 之后还会调用 updateUserInfo 并启动红点计时器。
 */
class PspModuleLoader : ModuleLoader {
    override fun load(context: SDKContext) {

        // This single instance is both registered below and captured by the lifecycle callback, so
        // later calls act on the registered object.
        val pspService = PspServiceImpl()
        Config.getInstance().parkService = XLogParkService(context.application)

        // Register PSP service to ServiceManager (with interface class)
        ServiceManager.getInstance().put(
            ServiceProvider(CustomerServiceProxy::class.java, "psp", false, null, null, pspService))

        // Add SDK lifecycle listener to sync debug flags and update user information
        context.lifecycle.addLifecycleInterceptor(object : SDKLifecycleInterceptor {
            override fun getObserveStates(): Array<SDKLifecycle.State> {
                // Configured 订阅承载 Config 里 pspIsDebug/lilithSDKIsDebug 的 debug 同步逻辑。
                return arrayOf(SDKLifecycle.State.Configured)
            }

            override fun onStateChanged(data: SDKLifecycleInterceptor.StateChangeData, sdkLifecycle: SDKLifecycle) {
                val parkDebug = SDKConfig.configParams.isSDKDebug
                val pspConfig = Config.getInstance()
                // lilithSDKIsDebug always follows the SDK flag; only pspIsDebug can be held back
                // by a manual setting.
                pspConfig.lilithSDKIsDebug = parkDebug
                // 手动设置过的 psp debug 优先级高于 park_debug。
                if (!PspParkConfig.pspDebugManuallySet) {
                    pspConfig.pspIsDebug = parkDebug
                }
                if (PspParkConfig.isConfigDriven()) {
                    // updateUserInfo runs before startRedPointTimer; an exception from either is
                    // logged and kept inside this callback, so the debug log below still runs.
                    try {
                        pspService.updateUserInfo()
                        LilithPSP.startRedPointTimer()
                    } catch (e: Exception) {
                        LLog.e(TAG, "sdkConfigured: updateUserInfo exception", e)
                    }
                }
                // Example: SDK debug true, with pspIsDebug manually set false, logs
                // park_debug=true psp_debug=false psp_debug_manual_override=true.
                LLog.d(
                    TAG, "sdkConfigured: syncDebug park_debug=$parkDebug psp_debug="
                    + pspConfig.pspIsDebug
                    + " psp_debug_manual_override="
                    + PspParkConfig.pspDebugManuallySet)
            }
        })
    }

    companion object {
        private const val TAG = "PspModuleLoader"
    }
}
