package com.galnotra.sdk.common.constant

/**
 * A login channel: loginType is the value sent to the server as "type" and to the game, authType
 * tells apart the ways of one channel ("auth_type"), so two types may share one loginType.
 */
enum class LoginType(val loginType: Int, val authType: Int) {
    TYPE_NONE(-1, 0),
    TYPE_AUTO_LOGIN(0, 0),
    TYPE_QUICK_LOGIN(1, 0),
    TYPE_LILITH_LOGIN(2, 0),
    TYPE_EMAIL_LOGIN(2, 1),
    TYPE_FACEBOOK_LOGIN(3, 0),
    TYPE_GOOGLE_LOGIN(4, 0),
    TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN(4, 1),
    TYPE_QQ_LOGIN(5, 0),
    TYPE_WECHAT_LOGIN(6, 0),
    TYPE_WEIBO_LOGIN(7, 0),
    TYPE_DOUYIN_LOGIN(8, 0),
    TYPE_KUAISHOU_LOGIN(9, 0),
    TYPE_TAPTAP_LOGIN(10, 0),
    TYPE_TIKTOK_LOGIN(11, 0),
    TYPE_XIAOHONGSHU_LOGIN(12, 0),
    TYPE_TWITTER_LOGIN(13, 0);

    companion object {
        /** The type with both values, TYPE_NONE when there is none. */
        @JvmStatic
        fun parseValue(loginType: Int, authType: Int): LoginType =
            values().firstOrNull { it.loginType == loginType && it.authType == authType } ?: TYPE_NONE
    }
}
