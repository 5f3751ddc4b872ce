/*
 * Remembers, per app id, the users who can be logged in again automatically, and stores them as
 * one JSON map in shared preferences beside two on/off flags. The map is loaded once, when the
 * object is first used: tokens are decrypted in memory, and if any plaintext token is found the
 * whole map is written back encrypted. A background migration of stored user detail is then
 * scheduled. Each edit fetches the live set for the current app id, changes it, stores it back and
 * calls persistUsers. Sets are kept oldest first, capped at ten, and read newest first.
 */
package com.galnotra.sdk.base.autologin

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.database.AccountSQLiteHelper
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.CredentialCipher
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.ObjectSaveUtil
import com.galnotra.sdk.common.util.SPUtil

object AutoLoginUtil {

    private const val TAG = "AutoLoginUtil"

    private const val SP_AUTO_LOGIN_USERS = "auto_login_users"
    private const val SP_AUTO_LOGIN_ENABLE = "auto_login_enable"
    private const val SP_LOGIN_ACCOUNT_LIST_ENABLE = "login_account_list_enable"

    /**
     * Starts empty, and getAutoLoginUsers replaces it with the current app's set whenever the map
     * holds one.
     */
    private var autoLoginUsers: LinkedHashSet<AutoLoginUser> = LinkedHashSet()
    /**
     * Keyed by app id and written back whole on every change; each set keeps insertion order, with
     * the oldest user first.
     */
    private val autoLoginUsersByAppId: HashMap<String, LinkedHashSet<AutoLoginUser>> = hashMapOf()

    init {
        try {
            // An absent or empty preference leaves the map empty.
            val userListString = SPUtil.getString(SP_AUTO_LOGIN_USERS, "")
            if (!userListString.isNullOrEmpty()) {
                // app_token is stored encrypted; decryptTokens decrypts in memory and
                // reports whether any plaintext token was found.
                val decoded = Gson().fromJson<HashMap<String, LinkedHashSet<AutoLoginUser>>>(
                    userListString,
                    object : TypeToken<HashMap<String, LinkedHashSet<AutoLoginUser>>>() {}.type
                )
                // Tokens are decrypted before putAll so the cached users carry usable tokens, and
                // the returned flag records whether storage must be rewritten.
                val needsMigration = decryptTokens(decoded)
                autoLoginUsersByAppId.putAll(decoded)

                // Write plaintext tokens back in encrypted form, only when the cipher is available.
                if (needsMigration && CredentialCipher.isAvailable()) {
                    // Rewrites the entire map, including other apps' users, with sealed tokens.
                    persistUsers()
                    LLog.i(TAG, "auto_login_users migrated")
                }
            }
        } catch (e: Exception) {
            // Log only the exception class name.
            LLog.w(TAG, "init: exception ${e.javaClass.simpleName}")
        }

        // Runs even when loading failed, because it sits outside the try block.
        migrateCredentialsInBackground()
    }

    /**
     * Runs the stored user detail migration on the short task executor.
     * Does nothing while no context is available. Failures are logged by class name only.
     */
    private fun migrateCredentialsInBackground() {
        // The context is read here once, on the calling thread, and the task captures it.
        val ctx = SDKConfig.context ?: return
        try {
            // The outer try catches a failure to submit the task, and the inner one keeps a
            // migration failure from escaping the worker thread.
            ThreadManager.getInstance().shortTaskExecutor.execute {
                try {
                    ObjectSaveUtil.migrateUserDetail(ctx)
                } catch (e: Exception) {
                    LLog.w(TAG, "migrate user detail: ${e.javaClass.simpleName}")
                }
            }
        } catch (e: Exception) {
            LLog.w(TAG, "schedule credential migration: ${e.javaClass.simpleName}")
        }
    }

    private fun persistUsers() {
        // Encrypts into a copy, so the in-memory users keep their decrypted tokens while the
        // preference receives sealed ones.
        SPUtil.put(SP_AUTO_LOGIN_USERS, Gson().toJson(encryptTokens(autoLoginUsersByAppId)))
    }

    private val appId: String
        get() = SDKConfig.configParams.appId

    // 禁用自动登录
    fun disableAutoLoginByUser(user: User?) {
        // When a current user exists, auto login is disabled only if the given user's appUid
        // equals the current one's; a null user compares as a null uid.
        if (UserManager.getInstance().currentUser != null) {
            val currentUser = UserManager.getInstance().currentUser
            if (currentUser?.appUid == user?.appUid)
                disableAutoLogin()
        }
    }

    /**
     * 禁用自动登录
     */
    fun disableAutoLogin() = SPUtil.put(SP_AUTO_LOGIN_ENABLE, false)

    /**
     * 启用自动登录
     */
    fun enableAutoLogin() = SPUtil.put(SP_AUTO_LOGIN_ENABLE, true)

    /**
     * 是否启用自动登录
     */
    fun autoLoginEnabled() = SPUtil.getBoolean(SP_AUTO_LOGIN_ENABLE, true)

    /**
     * 禁用登录账号列表
     */
    fun disableLoginAccountList() = SPUtil.put(SP_LOGIN_ACCOUNT_LIST_ENABLE, false)

    /**
     * 启用登录账号列表
     */
    fun enableLoginAccountList() = SPUtil.put(SP_LOGIN_ACCOUNT_LIST_ENABLE, true)

    /**
     * 登录账号列表是否启用
     */
    fun loginAccountListEnabled() = SPUtil.getBoolean(SP_LOGIN_ACCOUNT_LIST_ENABLE, true)

    /**
     * 获取上一个版本的自动登录用户
     */
    fun getOldAutoLoginUser(): User? {
        try {
            val sp = lastAccountSp
            if (sp != null) {
                // The presence of the key, not its value, marks older data; the stored uid,
                // falling back to 0, is then looked up in the account database.
                if (sp.contains("last_login_ID")) {
                    // 有旧版本的数据，尝试从数据库中获取
                    val appUID = sp.getLong("last_login_ID", 0)
                    return AccountSQLiteHelper.getInstance(SDKConfig.context).queryAccountByAppUID(appUID)
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from the database, ends in a null result.
            e.printStackTrace()
        }
        return null
    }

    /**
     * 删除上一个版本的自动登录用户
     */
    fun deleteOldAutoLoginUser(appUid: Long) {
        try {
            val sp = lastAccountSp
            if (sp != null) {
                if (sp.contains("last_login_ID")) {
                    // The marker is removed before the database row, so getOldAutoLoginUser stops
                    // reporting old data even if the delete then throws; the row deleted is the
                    // one for the passed appUid, not the uid stored under the key.
                    sp.edit()
                        .remove("last_login_ID")
                        .apply()
                    AccountSQLiteHelper.getInstance(SDKConfig.context).deleteAccountByAppUID(appUid)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null when no context is set, and then both old-user methods do nothing.
     */
    private val lastAccountSp: SharedPreferences?
        get() = SDKConfig.context?.getSharedPreferences(Constants.SPConstants.SP_NAME_LAST_ACCOUNT, Context.MODE_PRIVATE)

    /**
     * 自动登录失败时是否删除该用户：没有 token 的用户无法再自动登录
     */
    fun shouldRemoveAutoLoginUser(user: AutoLoginUser): Boolean = user.appToken.isNullOrEmpty()

    /**
     * 获取最近一次的自动登录用户
     */
    fun getLastAutoLoginUser(): AutoLoginUser? = getReversedAutoLoginUsers().firstOrNull()

    /**
     * 存入上次登录用户
     * @param [user] 登录用户
     */
    fun putAutoLoginUser(user: AutoLoginUser?) {
        user ?: return

        try {
            // This is the live set held in the map, so the edits below change the cached list
            // directly.
            val users = getAutoLoginUsers()

            // Removing first moves an existing equal user to the end, making it the newest, with
            // equality as AutoLoginUser defines it.
            users.remove(user)
            // Caps the list at ten. With ten stored users and a new one, the first and oldest
            // entry is dropped before the add, leaving ten. Re-saving a user already in a full
            // list first drops it to nine, so no other user is evicted.
            if (users.size == 10) users.remove(users.first())

            users.add(user)

            // Stored under the current app id, so other apps' users in the map are untouched.
            autoLoginUsersByAppId[SDKConfig.configParams.appId] = users
            // Persist in its on-disk (encrypted) shape.
            persistUsers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 删除上次登录用户
     *
     * @param[autoLoginUser] 登录用户
     */
    fun deleteAutoLoginUser(autoLoginUser: AutoLoginUser?) {
        autoLoginUser ?: return
        try {
            val users = getAutoLoginUsers()

            // Removing a user who is not present leaves the set unchanged but still rewrites the
            // preference.
            users.remove(autoLoginUser)

            autoLoginUsersByAppId[SDKConfig.configParams.appId] = users
            persistUsers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 删除指定登录方式的所有自动登录用户
     */
    fun deleteAutoLoginUserByLoginType(loginType: LoginType) {
        try {
            val users = getAutoLoginUsers()
            // Builds a new set in the same order instead of editing in place; the cached
            // autoLoginUsers field keeps the old set until the next getAutoLoginUsers call picks
            // up the new one.
            val filtered = LinkedHashSet(users.filterNot { it.loginType == loginType })
            autoLoginUsersByAppId[SDKConfig.configParams.appId] = filtered
            persistUsers()
        } catch (e: Exception) {
            LLog.w(TAG, "deleteAutoLoginUserByLoginType: exception", e)
        }
    }

    /**
     * Returns the current app's set by reference and falls back to the last selected set when the
     * map has no entry for this app id. An exception yields a fresh empty set that is not stored
     * in the map.
     */
    private fun getAutoLoginUsers(): LinkedHashSet<AutoLoginUser> {
        try {
            // 选出列表
            if (autoLoginUsersByAppId[SDKConfig.configParams.appId] != null) {
                autoLoginUsers = autoLoginUsersByAppId[SDKConfig.configParams.appId]!!
            }
            return autoLoginUsers
        } catch (e: Exception) {
            e.printStackTrace()
            return LinkedHashSet()
        }
    }

    /**
     * Scans the current app's set linearly and returns the stored object itself, so callers that
     * modify it change the cached entry. It returns null for a null uid, when no user matches, or
     * on an exception.
     */
    fun getAutoLoginUser(appUid: Long?): AutoLoginUser? {
        appUid ?: return null
        try {
            if (autoLoginUsersByAppId[SDKConfig.configParams.appId] != null) {
                autoLoginUsers = autoLoginUsersByAppId[SDKConfig.configParams.appId]!!
            }
            autoLoginUsers.forEach {
                if (it.appUid == appUid) {
                    return it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // 反向获取登录列表
    fun getReversedAutoLoginUsers(): List<AutoLoginUser> {
        try {
            // Users with a null login type are dropped; users of the auto login type are kept and
            // only logged.
            val users = getAutoLoginUsers().filter {  user ->
                if (user.loginType == LoginType.TYPE_AUTO_LOGIN) {
                    LLog.d(TAG, "found user with auto login type: ${user.appUid}")
                }
                user.loginType != null
            }.toMutableList()
            // If no equal entry is stored, the signed-in user is appended as newest, so it comes
            // first after reversal even before it has been saved.
            val currentUser = UserManager.getInstance().currentUser
            currentUser?.let { user ->
                val autoLoginUser = AutoLoginUser(
                    user.appUid,
                    user.appToken,
                    user.loginType,
                    user.name,
                    user.lastLoginTime
                )
                autoLoginUser.isQrCodeLogin = user.isQrCodeLogin
                if (!users.contains(autoLoginUser))
                    users.add(autoLoginUser)
            }
            // asReversed is a view in which index 0 is the most recently added user; for example,
            // stored [A, B] plus current C gives [C, B, A].
            return users.asReversed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any exception produces an empty list.
        return ArrayList()
    }

    /**
     * 刷新token
     */
    fun refreshAutoLoginUserToken(appUid: Long?, token: String?) {
        appUid ?: return
        token ?: return
        try {
            // Updates the cached object, after which putAutoLoginUser moves it to the newest
            // position and persists the map.
            getAutoLoginUser(appUid)?.let {
                it.appToken = token
                putAutoLoginUser(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 刷新用户名
     */
    fun refreshAutoLoginUserName(appUid: Long?, name: String?) {
        appUid ?: return
        // Blank names are ignored, so a stored name is never cleared this way.
        if (name.isNullOrBlank()) return
        getAutoLoginUser(appUid)?.let {
            it.name = name
            putAutoLoginUser(it)
        }
    }

    interface onAutoLoginResultListener {
        /**
         * 需要用户手动登录
         */
        fun shouldLogin()

        /**
         * 登录失败
         */
        fun onFail()

        /**
         * 登录成功
         */
        fun onSuccess(autoLoginUser: AutoLoginUser)
    }
}
