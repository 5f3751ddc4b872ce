/*
 * Gives each share platform a fixed integer code, from 0x01 to 0x0C in declaration order.
 */
package com.galnotra.sdk.gamekit.share

enum class ParkSharePlat(val value: Int) {
    QQ(0x01),
    QQ_ZONE(0x02),
    WECHAT(0x03),
    WECHAT_TIMELINE(0x04),
    DOUYIN_PUBLISH(0x05),
    DOUYIN(0x06),
    WEIBO(0x07),
    WEIBO_STORE(0x08),
    TIKTOK(0x09),
    XIAOHONGSHU(0x0A),
    TAPTAP(0x0B),
    KUAISHOU(0x0C)
}
