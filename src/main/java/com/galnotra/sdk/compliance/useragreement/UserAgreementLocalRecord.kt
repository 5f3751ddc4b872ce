/*
 * Exposes a static, Java-callable check for whether any agreement was ever accepted, by delegating
 * to the internal state store.
 */
package com.galnotra.sdk.compliance.useragreement

import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore

object UserAgreementLocalRecord {
    /**
     * 当前用户/设备是否存在任何历史协议「同意」记录。
     *
     * @return true 表示用户曾经同意过任一版本协议，false 表示从未记录
     */
    @JvmStatic
    fun hasAcceptRecord(): Boolean {
        return UserAgreementStateStore.hasAnyAcceptRecord()
    }
}
