/*
 * Holds the fields of one push message as plain mutable values, with one getter and one setter per
 * field and nothing validated or derived. Each getter returns whatever the last setter call
 * stored. Fields that are never set keep Java defaults: null for the strings, 0 for the ints and
 * false for encrypted.
 */
package unnamed;

public class PushMessageInfo {
    private int extraFlags;

    private String appId;

    private int msgType;

    /**
     * Stays false unless setEncrypted is called; no other value in the class depends on it.
     */
    private boolean encrypted;

    private String packageName;

    private int msgId;

    private String title;

    private int pushType;

    private String content;

    private int count;

    private int version;

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * All getters return the stored value directly, so a string field can be null when its setter
     * was never called or was given null.
     */
    public String getAppId() {
        return this.appId;
    }

    public int getMsgType() {
        return this.msgType;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int getMsgId() {
        return this.msgId;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPushType() {
        return this.pushType;
    }

    public String getContent() {
        return this.content;
    }

    public int getCount() {
        return this.count;
    }

    public int getVersion() {
        return this.version;
    }

    public int getExtraFlags() {
        return this.extraFlags;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
