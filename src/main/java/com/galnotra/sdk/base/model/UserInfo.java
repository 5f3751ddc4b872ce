/*
 * What the server tells about an account beyond its session: the login types bound to it (each with
 * the details the server gave, such as the email address), whether it was registered by this login,
 * and its identity and Vietnam phone checks.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Set<LoginType> GUEST_TYPES =
            EnumSet.of(LoginType.TYPE_NONE, LoginType.TYPE_AUTO_LOGIN, LoginType.TYPE_QUICK_LOGIN);
    private static final List<LoginType> DOMESTIC_TYPES = Arrays.asList(LoginType.TYPE_LILITH_LOGIN,
            LoginType.TYPE_QQ_LOGIN, LoginType.TYPE_WECHAT_LOGIN, LoginType.TYPE_WEIBO_LOGIN,
            LoginType.TYPE_DOUYIN_LOGIN, LoginType.TYPE_KUAISHOU_LOGIN, LoginType.TYPE_TAPTAP_LOGIN,
            LoginType.TYPE_XIAOHONGSHU_LOGIN);

    private final LinkedHashMap<LoginType, HashMap<String, String>> boundLoginTypes = new LinkedHashMap<>();
    private boolean newReg;
    private boolean identified;
    private boolean vietnamPhoneVerify;

    public void addBoundLoginType(LoginType loginType) {
        addBoundLoginType(loginType, null);
    }

    public void addBoundLoginType(LoginType loginType, Map<String, String> info) {
        if (loginType == null) {
            return;
        }
        HashMap<String, String> merged = boundLoginTypes.get(loginType);
        if (merged == null) {
            merged = new HashMap<>();
            boundLoginTypes.put(loginType, merged);
        }
        if (info != null) {
            merged.putAll(info);
        }
    }

    public Set<LoginType> getBoundLoginTypes() {
        return Collections.unmodifiableSet(boundLoginTypes.keySet());
    }

    /** The details of a bound type, null when the type is not bound. */
    public Map<String, String> getLoginTypeInfo(LoginType loginType) {
        return boundLoginTypes.get(loginType);
    }

    public boolean domesticHasBindAnyOne() {
        for (LoginType type : boundLoginTypes.keySet()) {
            if (DOMESTIC_TYPES.contains(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean aboradHasBindAnyOne() {
        for (LoginType type : boundLoginTypes.keySet()) {
            if (!GUEST_TYPES.contains(type) && !DOMESTIC_TYPES.contains(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNewReg() {
        return newReg;
    }

    public void setNewReg(boolean newReg) {
        this.newReg = newReg;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public boolean isVietnamPhoneVerify() {
        return vietnamPhoneVerify;
    }

    public void setVietnamPhoneVerify(boolean vietnamPhoneVerify) {
        this.vietnamPhoneVerify = vietnamPhoneVerify;
    }

    @Override
    public String toString() {
        return "{boundLoginTypes=" + boundLoginTypes.keySet() + ", newReg=" + newReg
                + ", identified=" + identified + '}';
    }
}
