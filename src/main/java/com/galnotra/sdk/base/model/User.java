/*
 * Holds one signed-in account's session state: the in-app uid and token, the login type used, and
 * account flags such as the device limit, cancel status and QR-code entry. Both constructors also
 * register the login type with the embedded userInfo, and isGuest later reads those bound types
 * back to decide whether the account is a guest. Instances are Serializable, and only the
 * token-invalid flag is left out of the serialized form.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * LLP用户信息，有用户的身份信息和登录类型等
 *
 */
public class User implements Serializable {
    private static final long serialVersionUID = -8491933687190694850L;
    private boolean isSafe = true;
    /**
     * Final and created with the object, so userInfo is never null and both constructors can write
     * into it at once; it is serialized along with the User.
     */
    public final UserInfo userInfo = new UserInfo();
    private int limitDeviceCount; // 限制多设备登录数
    private String dAValidityTime; // 设备二次认证有效时间
    private long appUid; // 应用内用户id
    private String appToken; // 应用内用户token
    private LoginType loginType; // 用户身份类型
    private String name; // 用户名字
    // 账号注销状态
    private int accountCancelStatus = 0;
    // 上次登录时间
    private long lastLoginTime = 0;
    // 扫描二维码进入
    private boolean qrCodeLogin = false;
    // TOKEN是否无效
    private transient boolean isTokenInvalid = false;

    public User(long appUid, String appToken, LoginType loginType) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
        // Records the login type just used as a bound type, so a fresh User counts that type when
        // isGuest scans userInfo.
        userInfo.addBoundLoginType(loginType);
    }

    public User(long appUid, String appToken, LoginType loginType, Map<String, String> analysisMap) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
        // Same as the three-argument constructor, but also hands analysisMap to userInfo along
        // with the login type.
        userInfo.addBoundLoginType(loginType, analysisMap);
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public long getAppUid() {
        return appUid;
    }

    public void setAppUid(long appUid) {
        this.appUid = appUid;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return 是否游客账号
     */
    public boolean isGuest() {
        // Only the guest-like types TYPE_NONE, TYPE_AUTO_LOGIN and TYPE_QUICK_LOGIN can give a
        // guest; any other current type returns false at once, without looking at the bound types.
        if (loginType == LoginType.TYPE_NONE
                || loginType == LoginType.TYPE_AUTO_LOGIN
                || loginType == LoginType.TYPE_QUICK_LOGIN) {
            Set<LoginType> loginTypes = userInfo.getBoundLoginTypes();
            if (loginTypes != null) {
                for (LoginType type : loginTypes) {
                    // A single bound type outside the three guest-like ones makes the account a
                    // non-guest. For example, current type TYPE_QUICK_LOGIN with bound types
                    // {TYPE_QUICK_LOGIN, some other type} returns false, while bound types
                    // {TYPE_QUICK_LOGIN} alone return true. A null set is treated like an empty
                    // one.
                    if (type != LoginType.TYPE_NONE && type != LoginType.TYPE_AUTO_LOGIN && type != LoginType.TYPE_QUICK_LOGIN) {
                        return false;
                    }
                }
            }
            // 当前帐号的登录方式和绑定方式只有游客、自动、快登时，是游客帐号
            return true;
        }
        return false;
    }

    public int getAccountCancelStatus() {
        return accountCancelStatus;
    }

    public void setAccountCancelStatus(int accountCancelStatus) {
        this.accountCancelStatus = accountCancelStatus;
    }

    public boolean isSafe() {
        return isSafe;
    }

    public void setSafe(boolean safe) {
        isSafe = safe;
    }

    public int getLimitDeviceCount() {
        return limitDeviceCount;
    }

    public void setLimitDeviceCount(int limitDeviceCount) {
        this.limitDeviceCount = limitDeviceCount;
    }

    public String getdAValidityTime() {
        return dAValidityTime;
    }

    public void setdAValidityTime(String dAValidityTime) {
        this.dAValidityTime = dAValidityTime;
    }

    public boolean isTokenInvalid() {
        return isTokenInvalid;
    }

    public void setTokenInvalid(boolean tokenInvalid) {
        isTokenInvalid = tokenInvalid;
    }

    public boolean isQrCodeLogin() {
        return qrCodeLogin;
    }

    public void setQrCodeLogin(boolean qrCodeLogin) {
        this.qrCodeLogin = qrCodeLogin;
    }

    @Override
    public String toString() {
        // Passes appToken through LLog.mask instead of printing it directly; accountCancelStatus,
        // lastLoginTime, qrCodeLogin, dAValidityTime and the token-invalid flag are not printed.
        return "{" +
                "appUid=" + appUid +
                ", appToken='" + LLog.mask(appToken) + '\'' +
                ", loginType=" + loginType +
                ", name='" + name + '\'' +
                ", isSafe=" + isSafe +
                ", limitDeviceCount=" + limitDeviceCount +
                ", userInfo=" + userInfo +
                '}';
    }
}
