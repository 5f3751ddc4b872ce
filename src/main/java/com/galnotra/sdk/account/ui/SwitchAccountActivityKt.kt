/*
 * Orders and filters remembered auto-login accounts for the switch-account picker, returning null
 * when there is too little to pick from.
 */
@file:JvmName("SwitchAccountActivityKt")

package com.galnotra.sdk.account.ui

import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User

/**
 * picker 数据筛选。
 * - `failedAppUid != 0` 且能找到该用户：failed user 置顶，其余保持原顺序
 * - `users.size <= 1`：返回 `null` 由调用方走普通登录界面
 * - 当前用户 token 失效：保留完整列表
 * - 其他：过滤当前用户
 */
internal fun resolvePickerUsers(
    users: List<AutoLoginUser>,
    currentUser: User?,
    failedAppUid: Long,
): List<AutoLoginUser>? {
    if (failedAppUid != 0L) {
        val failedUser = users.firstOrNull { it.appUid == failedAppUid }
        if (failedUser != null) {
            val others = users.filter { it.appUid != failedAppUid }
            return listOf(failedUser) + others
        }
    }
    // A matched failed uid wins even for a single account: users [A] with failedAppUid=A returns
    // [A], not null.
    if (users.size <= 1) return null
    if (currentUser?.isTokenInvalid == true) return users
    return users.filterNot { it.appUid == currentUser?.appUid }
}
