package sh.lilith.lilithpsp

import com.galnotra.sdk.CustomerServiceInterface
import com.galnotra.sdk.CustomerServiceProxy
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.base.spi.ServiceManager
import sh.lilith.lilithpsp.common.Config
import sh.lilith.lilithpsp.common.LilithPSPInternal

/** The customer service the SDK finds in ServiceManager (registered by PspModuleLoader). */
class PspServiceImpl : CustomerServiceProxy {

    override fun setCustomerServiceDebug(isDebug: Boolean) {
        PspParkConfig.pspDebugManuallySet = true
        Config.getInstance().pspIsDebug = isDebug
    }

    override fun setUpCustomerService(appId: String?, region: String?, listener: CustomerServiceInterface.CustomerServiceListener?) {
        PspParkConfig.updatePspAppId(appId)
        LilithPSPInternal.getInstance().setUp(region, listener)
        updateUserInfo()
        LilithPSP.startRedPointTimer()
    }

    /** The PSP page for the player; with no PSP app id but a customer-service email, a mail to it. */
    override fun showCustomerServicePage(exInfo: String?) {
        val email = PspParkConfig.getCustomerServiceEmail()
        if (PspParkConfig.shouldShowEmailFallback(PspParkConfig.getPspAppId(), email)) {
            LilithPSPInternal.getInstance().openEmail(email)
            return
        }
        updateUserInfo()
        LilithPSPInternal.getInstance().openPage(exInfo)
    }

    /** Sends the logged-in player to the PSP server; nothing while no one is logged in. */
    fun updateUserInfo() {
        val user = ServiceManager.getInstance().get(AccountService::class.java)?.currentUser ?: return
        LilithPSPInternal.getInstance().updateUserInfo(user.appUid.toString(), user.appToken)
    }
}
