/*
 * Pairs a User with platform-level credentials, so the in-app identity and the platform id and
 * token travel together as one Serializable object.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.util.LLog;

import java.io.Serializable;

/**
 * LLP用户身份信息
 *
 */
public class UserDetail implements Serializable {

    private static final long serialVersionUID = -8095648782772177676L;

    private User user; // 用户身份信息
    /**
     * The constructor sets only user, so platformID stays 0 and platformToken stays null until
     * their setters run.
     */
    private long platformID; // 通行证id
    private String platformToken; // 通行证token

    public UserDetail(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getPlatformID() {
        return platformID;
    }

    public void setPlatformID(long platformID) {
        this.platformID = platformID;
    }

    public String getPlatformToken() {
        return platformToken;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    @Override
    public String toString() {
        // The nested User prints through its own toString, and platformToken goes through
        // LLog.mask as appToken does there.
        return "{" +
                "user=" + user +
                ", platformID=" + platformID +
                ", platformToken='" + LLog.mask(platformToken) + '\'' +
                '}';
    }
}
