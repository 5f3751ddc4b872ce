/*
 * Holds the account that is logged in now, and keeps its detail (the user and its Lilith pass id
 * and token) encrypted on disk, so the last logged-in account is known after a restart.
 */
package com.galnotra.sdk.account.base.manager;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserDetail;
import com.galnotra.sdk.common.util.ObjectSaveUtil;

public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private volatile UserDetail current;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /** The logged-in user, null before a login in this run and after a logout. */
    public User getCurrentUser() {
        UserDetail detail = current;
        return detail == null ? null : detail.getUser();
    }

    public UserDetail getCurrentUserDetail() {
        return current;
    }

    public void setCurrentUserDetail(UserDetail detail) {
        current = detail;
        ObjectSaveUtil.saveObjectSecure(SDKConfig.INSTANCE.getContext(), ObjectSaveUtil.USER_DETAIL_SECURE_KEY,
                ObjectSaveUtil.USER_DETAIL_KEY, detail);
    }

    /** The user who logged in last, in this run or before, null when none is stored. */
    public User getAutoLoginUser() {
        UserDetail detail = current;
        if (detail == null) {
            Object stored = ObjectSaveUtil.readObjectSecure(SDKConfig.INSTANCE.getContext(),
                    ObjectSaveUtil.USER_DETAIL_SECURE_KEY, ObjectSaveUtil.USER_DETAIL_KEY);
            detail = stored instanceof UserDetail ? (UserDetail) stored : null;
        }
        return detail == null ? null : detail.getUser();
    }

    public void logout() {
        current = null;
    }
}
