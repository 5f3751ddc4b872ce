/*
 * Partner channels (a store's or partner's own account system) that can take over login or
 * account switching. A channel module registers a ChannelServiceProvider in ServiceManager; this
 * build ships none, so logins go through the SDK's own screens.
 */
package com.galnotra.sdk.base.channel

import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.LoginType

/** A channel, by the login type of its sign-in. */
class ChannelType(val loginType: LoginType)

fun ChannelType.toLoginType(): LoginType = loginType

enum class ChannelBehaviorScene { LocalAccounts }

interface ChannelServiceProvider {
    val channelType: ChannelType
    val delegatesLogin: Boolean
    val delegatesSwitchAccount: Boolean
    /** The SDK's account screens are replaced by the channel's (one account system for both). */
    val isUniChannel: Boolean
    val hiddenScenes: Set<ChannelBehaviorScene>
}

/** Whether the channel asks to hide the SDK's own part of the scene. */
fun behaviorHide(provider: ChannelServiceProvider, scene: ChannelBehaviorScene): Boolean = scene in provider.hiddenScenes

class ChannelServiceFactory private constructor() {
    fun getActiveChannelServiceProvider(): ChannelServiceProvider? =
        ServiceManager.getInstance().get(ChannelServiceProvider::class.java)

    val loginDelegateChannel: ChannelType?
        get() = getActiveChannelServiceProvider()?.takeIf { it.delegatesLogin }?.channelType

    val switchAccountDelegateChannel: ChannelType?
        get() = getActiveChannelServiceProvider()?.takeIf { it.delegatesSwitchAccount }?.channelType

    fun hasUniChannel(): Boolean = getActiveChannelServiceProvider()?.isUniChannel == true

    companion object {
        private val instance = ChannelServiceFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
