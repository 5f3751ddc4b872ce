/*
 * The game role the player is using, as the game reports it for analytics.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

public class RoleInfo implements Serializable {
    private String roleId;
    private String roleName;
    private long serverId;
    private String serverName;
    private long guidId;
    private String guidName;
    private int level;
    private int vipLevel;
    private int balance;
    private long createRoleTime;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public long getGuidId() {
        return guidId;
    }

    public void setGuidId(long guidId) {
        this.guidId = guidId;
    }

    public String getGuidName() {
        return guidName;
    }

    public void setGuidName(String guidName) {
        this.guidName = guidName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public long getCreateRoleTime() {
        return createRoleTime;
    }

    public void setCreateRoleTime(long createRoleTime) {
        this.createRoleTime = createRoleTime;
    }
}
