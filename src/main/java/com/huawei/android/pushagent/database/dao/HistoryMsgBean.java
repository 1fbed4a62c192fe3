/*
 * Database entity recording a message per package, created either empty or from the nested
 * Builder. getUniqueIndex and getUniqueName name a unique index over mcMsgId and pkgName, so a
 * message id may appear once per package. The Builder collects values through chained calls and
 * has no build method; callers pass it to the constructor, which copies the values across.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class HistoryMsgBean extends DbEntity {
    private String mcMsgId;
    private String pkgName;
    /**
     * The Builder does not carry this value; it is assigned only through setExpiredTime and is 0
     * until then.
     */
    private long expiredTime;
    /**
     * These -1 defaults apply to the no-argument constructor; the Builder path copies the
     * Builder's own defaults instead.
     */
    private int msgType = -1;
    private int notifyId = -1;
    private int revoked;
    /**
     * revokeAction starts at 0 here but at -1 in the Builder, so an empty bean and one built
     * without calling revokeAction hold different values.
     */
    private int revokeAction;

    private int userId = -1;

    public HistoryMsgBean() {
    }

    public HistoryMsgBean(Builder builder) {
        this.mcMsgId = builder.mcMsgId;
        this.pkgName = builder.pkgName;
        this.msgType = builder.msgType;
        this.notifyId = builder.notifyId;
        this.revokeAction = builder.revokeAction;
        this.userId = builder.userId;
        this.revoked = builder.revoked;
    }

    public String getMcMsgId() {
        return mcMsgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getRevokeAction() {
        return revokeAction;
    }

    public int getRevoked() {
        return revoked;
    }

    @Override
    public String getUniqueIndex() {
        return "mcMsgId,pkgName";
    }

    @Override
    public String getUniqueName() {
        return "index_message_his_bean_unique";
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setRevoked(int revoked) {
        this.revoked = revoked;
    }

    public static class Builder {
        private String mcMsgId;
        private int msgType = -1;
        private int notifyId = -1;
        private String pkgName;
        private int revokeAction = -1;
        private int revoked = 0;
        private int userId = -1;

        public Builder mcMsgId(String mcMsgId) {
            this.mcMsgId = mcMsgId;
            return this;
        }

        public Builder msgType(int msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder notifyId(int notifyId) {
            this.notifyId = notifyId;
            return this;
        }

        public Builder pkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public Builder revokeAction(int revokeAction) {
            this.revokeAction = revokeAction;
            return this;
        }

        public Builder revoked(int revoked) {
            this.revoked = revoked;
            return this;
        }

        public Builder userId(int userId) {
            this.userId = userId;
            return this;
        }
    }
}
