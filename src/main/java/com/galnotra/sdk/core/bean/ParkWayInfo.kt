package com.galnotra.sdk.core.bean

/**
 * The parkway config of one env id (/park/parkway/<envId>.json), as parsed by Gson: JSON keys are
 * the property names. Every part may be absent.
 */
data class ParkWayInfo(
    val metaInfo: MetaInfo? = null,
    val appInfo: AppInfo? = null,
    val packInfo: PackInfo? = null,
    val hostInfo: HostInfo? = null,
    val featureSwitch: FeatureSwitch? = null,
    val google: Google? = null,
    val qq: QQ? = null,
    val wechat: Wechat? = null,
    val weibo: Weibo? = null,
    val oaid: Oaid? = null,
) {
    /** environment: "prod" for production, another name (e.g. "pre") for staging. */
    data class MetaInfo(val environment: String? = null)

    data class AppInfo(val appId: String? = null, val gameId: String? = null)

    data class PackInfo(val packName: String? = null)

    /** The SDK API hosts (tried in order by SDKRetryInterceptor) and the web hosts. */
    data class HostInfo(
        val sdkHostList: List<String>? = null,
        val h5HostUrl: String? = null,
        val accountCenterHost: String? = null,
        val plutoMallUrl: String? = null,
        val webCashierUrl: String? = null,
    )

    /** Each switch is on when 1. */
    data class FeatureSwitch(
        val loginQq: Int? = null,
        val loginWechat: Int? = null,
        val loginWeibo: Int? = null,
        val pWechat: Int? = null,
        val loginGoogle: Int? = null,
        val loginGooglePalyGamesServices: Int? = null,
    )

    data class Google(val clientId: String? = null)

    data class QQ(val consumerKey: String? = null)

    data class Wechat(val appId: String? = null)

    data class Weibo(val appKey: String? = null)

    data class Oaid(val cert: String? = null)
}
