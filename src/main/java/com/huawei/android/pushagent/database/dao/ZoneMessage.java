/*
 * Database entity that snapshots a PushMessage. Its copy constructor copies the routing and
 * display fields and stores the token and message body encrypted through StringCipher. getToken
 * and getMsg decrypt on each call, while getEncryptToken and getEncryptMsg return the stored
 * ciphertext. Apart from setControl, the class has no setters.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;
import unnamed.PushLogger;
import unnamed.PushMessage;
import unnamed.StringCipher;

public class ZoneMessage extends DbEntity {
    private int control;

    private String displayTime;

    private int foregroundShow;

    private String haStorageId;

    private int maxDelay;

    private String msg;

    private String msgId;

    private int msgType;

    private String pkgName;

    private int startFlag;

    private String token;

    private int userId;

    /**
     * Starts at 0 and is overwritten by the PushMessage constructor with the message's notify
     * type.
     */
    private int version = 0;

    public ZoneMessage() {
    }

    /**
     * Any exception while copying is logged and swallowed, so fields after the failing step keep
     * their defaults. Because msgId is copied before the try, it is set even then.
     */
    public ZoneMessage(PushMessage message) {
        this.msgId = message.getMcMsgId();
        try {
            this.token = StringCipher.encryptText(message.getToken());
            // The body is stored in its toString form. A null body throws NullPointerException,
            // which the catch below absorbs.
            this.msg = StringCipher.encryptText(message.getMsgBody().toString());
            // Masking keeps only the low byte, giving a range of 0 to 255. For example, -1 becomes
            // 255.
            this.control = message.getControl() & 0xff;
            this.pkgName = message.getPkgName();
            this.userId = message.getUserId();
            this.msgType = message.getMsgType();
            this.startFlag = message.getStartFlag();
            this.foregroundShow = message.getForegroundShow();
            this.haStorageId = message.getHaStorageId();
            this.displayTime = message.getDisplayTime();
            this.maxDelay = message.getMaxDelay();
            this.version = message.getNotifyType();
        } catch (Exception e) {
            PushLogger.error("ZoneMessage trans failed");
        }
    }

    public int getControl() {
        return this.control;
    }

    public String getDisplayTime() {
        return this.displayTime;
    }

    public String getEncryptMsg() {
        return this.msg;
    }

    public String getEncryptToken() {
        return this.token;
    }

    public int getForegroundShow() {
        return this.foregroundShow;
    }

    public String getHaStorageId() {
        return this.haStorageId;
    }

    public int getMaxDelay() {
        return this.maxDelay;
    }

    public String getMsg() {
        // Decrypts the stored ciphertext on every call.
        return StringCipher.decryptText(this.msg);
    }

    public String getMsgId() {
        return this.msgId;
    }

    public int getMsgType() {
        return this.msgType;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public int getStartFlag() {
        return this.startFlag;
    }

    public String getToken() {
        // Decrypts on every call, the counterpart of the encryption done in the copy constructor.
        return StringCipher.decryptText(this.token);
    }

    public int getUserId() {
        return this.userId;
    }

    public int getVersion() {
        return this.version;
    }

    public void setControl(int control) {
        this.control = control;
    }
}
