/*
 * Holds one downlink push message from its decoded frame to the decisions made about it. decode
 * reads the binary frame (message id, token, control byte, optional cookie, JSON payload),
 * checking bounds before each field. parsePayload then turns the payload into fields, taking the
 * revoke path when control bit 2 is set and the normal path otherwise. The notify-id and campaign
 * checks read the msgBody and campaignInfo that parsing fills in. The other constructors rebuild a
 * message from stored records, setting the same fields directly without a payload.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.CampaignMsg;
import com.huawei.android.pushagent.database.dao.WiseTask;
import com.huawei.android.pushagent.database.dao.ZoneMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends BaseMsg {
    private int activityId;
    private String appId;
    private int businessType;
    private JSONObject campaignInfo;
    private int categoryType;
    /**
     * Wire control byte: bit 2 marks a revoke, bit 5 a cookie, and bits 1 and 0 a payload and its
     * gzip compression, as read by decode and parseJsonPayload.
     */
    private byte control;
    private byte[] cookie;
    private String displayTime;
    /**
     * Bit set built up through addFlags.
     */
    private int flags;
    private int foregroundShow;
    private String group;
    private String haStorageId;
    private int maxDelay;
    private String mcMsgId;
    /**
     * -1 until parsing or a stored record supplies a type; parseNormal branches on it.
     */
    private int msgType = -1;
    private JSONObject msgBody;
    /**
     * 0 by default. generateNotifyId sets 1 and a generated sticky id sets 2, while stored
     * campaign and zone records copy it from their version.
     */
    private int notifyType;
    private int operation;
    private String pkgName;
    private JSONObject payload;
    private int priority;
    private String profileId;
    private long receivedTime;
    private int revokeUserId;
    private int startFlag;
    private String subjectId;
    private String tag;
    private String taskId;
    private int taskType;
    private String token;
    private int userId;
    private int version;

    /**
     * Every constructor begins with the same defaults: start flag 0, foreground display 1, storage
     * id "-1", task type -1 and notify type 0.
     */
    public PushMessage() {
        super((byte) 68);
        this.startFlag = 0;
        this.foregroundShow = 1;
        this.haStorageId = "-1";
        this.taskType = -1;
        this.notifyType = 0;
    }

    /**
     * Rebuilds from a stored campaign record. An unreadable message body becomes an empty object
     * through parseJson, so the priority lookup falls back to 0. Campaign info stays null when the
     * stored text is empty or not valid JSON.
     */
    public PushMessage(CampaignMsg campaignMsg) {
        super((byte) 68);
        this.startFlag = 0;
        this.foregroundShow = 1;
        this.haStorageId = "-1";
        this.taskType = -1;
        this.notifyType = 0;
        this.mcMsgId = campaignMsg.getMsgId();
        this.token = campaignMsg.getToken();
        this.msgBody = parseJson(campaignMsg.getMsgBody());
        this.pkgName = campaignMsg.getPkgName();
        this.userId = campaignMsg.getUserId();
        this.haStorageId = campaignMsg.getHaStorageId();
        this.profileId = campaignMsg.getProfileId();
        this.subjectId = campaignMsg.getSubjectId();
        this.businessType = campaignMsg.getBusinessType();
        this.priority = this.msgBody.optInt("priority", 0);
        try {
            if (!TextUtils.isEmpty(campaignMsg.getCampaignInfo())) {
                this.campaignInfo = new JSONObject(campaignMsg.getCampaignInfo());
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("CampaignMsg set to campaignInfo error.");
        }
        this.notifyType = campaignMsg.getVersion();
    }

    /**
     * Rebuilds from a stored task record, which carries no message body or payload. The message id
     * joins the task id and the current millisecond time as text, so id "42" at 1234 ms gives
     * "421234".
     */
    public PushMessage(WiseTask wiseTask) {
        super((byte) 68);
        this.startFlag = 0;
        this.foregroundShow = 1;
        this.haStorageId = "-1";
        this.taskType = -1;
        this.notifyType = 0;
        this.taskId = wiseTask.getTaskId();
        this.appId = wiseTask.getAppId();
        this.taskType = wiseTask.getTaskType();
        this.control = (byte) 0;
        this.mcMsgId = wiseTask.getTaskId() + System.currentTimeMillis();
        this.token = wiseTask.getToken();
    }

    /**
     * Rebuilds from a stored zone record, copying its control byte so isRevoke and the other bit
     * checks answer as they would for the received frame.
     */
    public PushMessage(ZoneMessage zoneMessage) {
        super((byte) 68);
        this.startFlag = 0;
        this.foregroundShow = 1;
        this.haStorageId = "-1";
        this.taskType = -1;
        this.notifyType = 0;
        this.mcMsgId = zoneMessage.getMsgId();
        this.token = zoneMessage.getToken();
        this.msgBody = parseJson(zoneMessage.getMsg());
        this.control = (byte) zoneMessage.getControl();
        this.pkgName = zoneMessage.getPkgName();
        this.userId = zoneMessage.getUserId();
        this.msgType = zoneMessage.getMsgType();
        this.startFlag = zoneMessage.getStartFlag();
        this.foregroundShow = zoneMessage.getForegroundShow();
        this.haStorageId = zoneMessage.getHaStorageId();
        this.displayTime = zoneMessage.getDisplayTime();
        this.maxDelay = zoneMessage.getMaxDelay();
        this.notifyType = zoneMessage.getVersion();
    }

    /**
     * Malformed text yields an empty object rather than null, so callers test length() to detect a
     * missing body.
     */
    private JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException unused) {
            PushLogger.errorMessage("get msg body json exception.");
            return new JSONObject();
        }
    }

    /**
     * Revoke messages carry only the package name and user id, and both must be present; -1 marks
     * a missing user id. The package name is also stored in pkgName.
     */
    private boolean handleRevoke() {
        this.pkgName = this.payload.optString("pkgName");
        this.revokeUserId = this.payload.optInt("userId", -1);
        StringBuilder sb = new StringBuilder(64);
        sb.append("This is revoke msg ").append(this.pkgName).append(", user id ").append(this.revokeUserId);
        PushLogger.info(sb.toString());
        if (!TextUtils.isEmpty(this.pkgName) && this.revokeUserId != -1) {
            return true;
        }
        PushLogger.errorMessage("pkg or user id not valid.");
        return false;
    }

    /**
     * Reads the common fields, then branches on msgType. Type 4 stops after the subject. Type 5 is
     * an activity message that needs an activityId and an operation of 1 or 2. Types 0, 3 and 99
     * stop after the display fields. Any other type goes on to the reminder and campaign handling,
     * whose result is returned.
     */
    private boolean parseNormal() {
        try {
            this.msgType = this.payload.optInt("msgType", -1);
            this.userId = this.payload.optInt("userId", -1);
            this.revokeUserId = this.userId;
            // A missing user id is replaced with the current user, except for types 0 and 3, which
            // keep -1.
            if (this.userId == -1 && this.msgType != 0 && this.msgType != 3) {
                PushLogger.forceDebug("downlink msg user id invalid, set current user id.");
                this.userId = UserIdUtils.getCurrentUserId();
            }
            this.subjectId = this.payload.optString("subject");
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("msg ctrl is: " + this.payload.optInt("msgCtrl"));
            }
            if (this.msgType == 4) {
                return true;
            }
            this.haStorageId = this.payload.optString("haStorageId", "-1");
            if (this.msgType == 5) {
                // getInt throws when activityId is missing, and the catch below turns that into
                // false.
                this.activityId = this.msgBody.getInt("activityId");
                this.operation = this.msgBody.optInt("operation", -1);
                if (this.operation < 1 || this.operation > 2) {
                    return false;
                }
                this.version = this.msgBody.optInt("version", -1);
                // Activity messages get priority 0 in the body.
                this.msgBody.put("priority", 0);
                return true;
            }
            this.displayTime = this.payload.optString("displayTime");
            this.maxDelay = this.payload.optInt("maxDelay");
            this.startFlag = this.payload.optInt("startFlag", 0);
            this.categoryType = this.payload.optInt("categoryType");
            this.foregroundShow = this.payload.optInt("foregroundShow", 1);
            this.profileId = this.payload.optString("profileId");
            this.businessType = this.payload.optInt("businessType");
            if (this.msgType == 0 || this.msgType == 3 || this.msgType == 99) {
                return true;
            }
            modifyRemindPriority();
            return unwrapCampaignInfo();
        } catch (JSONException unused) {
            PushLogger.error("notify id is null");
            return false;
        }
    }

    /**
     * Only a payload remindPriority of 1 changes the body: priority becomes 3, the payload's inBox
     * is copied, and channelId is removed, since org.json's put with a null value drops the key.
     * An empty body is left as it is.
     */
    private void modifyRemindPriority() {
        try {
            if (this.msgBody.length() == 0) {
                return;
            }
            int remindPriority = this.payload.optInt("remindPriority");
            int inBox = this.payload.optInt("inBox");
            if (remindPriority == 1) {
                PushLogger.info("strong reminder msg, modify the priority to 3 and set channel id null");
                this.msgBody.put("priority", 3);
                this.msgBody.put("inBox", inBox);
                this.msgBody.put("channelId", null);
            }
        } catch (JSONException unused) {
            PushLogger.errorMessage("parse remind msg flag with JSONException.");
        }
    }

    /**
     * Moves campaign data nested inside msgContent.data. When that string carries the
     * campaign-info key, the nested object becomes campaignInfo, msgContent.data is replaced by
     * that object's embedded data string, and that field is then blanked in campaignInfo. A
     * missing msgContent or nested object changes nothing and returns true; malformed data returns
     * false.
     */
    private boolean unwrapCampaignInfo() {
        try {
            JSONObject msgContent = this.msgBody.optJSONObject("msgContent");
            if (msgContent == null) {
                return true;
            }
            String data = msgContent.optString("data");
            // The substring test skips the full parse for data that cannot hold campaign info.
            if (!TextUtils.isEmpty(data) && data.contains("_huawei_push_campaignInfo")) {
                JSONObject dataCampaignInfo = new JSONObject(data).optJSONObject("_huawei_push_campaignInfo");
                if (dataCampaignInfo == null) {
                    return true;
                }
                this.campaignInfo = dataCampaignInfo;
                msgContent.put("data", this.campaignInfo.optString("hmsData"));
                this.msgBody.put("msgContent", msgContent);
                this.campaignInfo.put("hmsData", "");
            }
            return true;
        } catch (Exception unused) {
            PushLogger.forceWarnMessage("parse msg with JSONException or not billing msg");
            return false;
        }
    }

    /**
     * The campaign id's String.hashCode serves as the notify id, so every message of one campaign
     * gets the same id. The id is written into msgContent and notifyType becomes 2; if the write
     * fails, -1 is returned.
     */
    private int generateStickyNotifyId(JSONObject msgContent) {
        int hashCode = this.campaignInfo.optString("campaignId").hashCode();
        PushLogger.forceDebug("generated sticky notify id");
        try {
            msgContent.putOpt("notifyId", hashCode);
            this.msgBody.put("msgContent", msgContent);
            this.notifyType = 2;
            return hashCode;
        } catch (JSONException unused) {
            PushLogger.error("generate sticky notify id exception.");
            return -1;
        }
    }

    /**
     * 0 when there is no payload or no msgCtrl key, so the msgCtrl checks then work on 0.
     */
    private int getMsgCtrl() {
        if (this.payload == null) {
            return 0;
        }
        return this.payload.optInt("msgCtrl", 0);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Returns a copy, or an empty array when no cookie was decoded, so callers cannot change the
     * stored cookie.
     */
    public byte[] getCookie() {
        if (this.cookie == null || this.cookie.length <= 0) {
            return new byte[0];
        }
        byte[] copy = new byte[this.cookie.length];
        System.arraycopy(this.cookie, 0, copy, 0, this.cookie.length);
        return copy;
    }

    public byte getControl() {
        return this.control;
    }

    /**
     * Call after decode. A null payload fails, and revoke messages go to handleRevoke. Otherwise
     * msg may be a JSON object or a string holding JSON, and both a package name and a non-empty
     * body are needed before parseNormal runs.
     */
    public boolean parsePayload() {
        if (this.payload == null) {
            PushLogger.errorMessage("payload is null");
            return false;
        } else if (isRevoke()) {
            return handleRevoke();
        } else {
            this.pkgName = this.payload.optString("pkgName");
            this.msgBody = this.payload.optJSONObject("msg");
            if (this.msgBody == null) {
                this.msgBody = parseJson(this.payload.optString("msg"));
            }
            if (!TextUtils.isEmpty(this.pkgName) && this.msgBody.length() != 0) {
                return parseNormal();
            }
            PushLogger.errorMessage("pkgName or msgBody not exist!");
            return false;
        }
    }

    public boolean isRevoke() {
        return (this.control & 4) == 4;
    }

    /**
     * Frame after the command id: one-byte id length, id, two-byte token length, token, control
     * byte, then a cookie with a two-byte length when control bit 5 is set, and the payload. Each
     * skip advances the cursor and isInBuffer checks the span before it is read; any failure
     * returns null.
     */
    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        int msgIdLength = packetBuffer.readUnsignedByte();
        int msgIdOffset = packetBuffer.skip(msgIdLength);
        if (!isInBuffer(packetBuffer, msgIdOffset, msgIdLength)) {
            PushLogger.error("mcMsgId length exceeds buffer");
            return null;
        }
        // A zero-length id gives empty text, which is rejected with null.
        this.mcMsgId = BitUtil.toHexString(packetBuffer.getBuffer(), msgIdOffset, msgIdLength);
        if (TextUtils.isEmpty(this.mcMsgId)) {
            PushLogger.error("mcMsgId not exist");
            return null;
        }
        int tokenLengthOffset = packetBuffer.skip(2);
        if (!isInBuffer(packetBuffer, tokenLengthOffset, 2)) {
            PushLogger.error("token length exceeds buffer");
            return null;
        }
        int tokenLength = BitUtil.readShort(packetBuffer.getBuffer(), tokenLengthOffset);
        // A token length of zero or less is rejected, and so is a token that decodes to empty
        // text.
        if (tokenLength <= 0) {
            PushLogger.error("token length <= 0");
            return null;
        }
        int tokenOffset = packetBuffer.skip(tokenLength);
        if (!isInBuffer(packetBuffer, tokenOffset, tokenLength)) {
            PushLogger.error("token length exceeds buffer");
            return null;
        }
        this.token = StringUtils.fromBytes(packetBuffer.getBuffer(), tokenOffset, tokenLength);
        if (TextUtils.isEmpty(this.token)) {
            return null;
        }
        this.control = (byte) packetBuffer.readUnsignedByte();
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("control is: " + this.control);
        }
        // bit 5 of the control byte marks a cookie before the payload
        if ((this.control & 32) != 32) {
            this.payload = parseJsonPayload(this.control, packetBuffer);
            return this;
        }
        int cookieLengthOffset = packetBuffer.skip(2);
        if (!isInBuffer(packetBuffer, cookieLengthOffset, 2)) {
            PushLogger.error("cookie length exceeds buffer");
            return null;
        }
        int cookieLength = BitUtil.readShort(packetBuffer.getBuffer(), cookieLengthOffset);
        if (cookieLength <= 0) {
            PushLogger.error("cookie length <= 0");
            return null;
        }
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("cookie length is: " + cookieLength);
        }
        int cookieOffset = packetBuffer.skip(cookieLength);
        if (!isInBuffer(packetBuffer, cookieOffset, cookieLength)) {
            PushLogger.error("cookie length exceeds buffer");
            return null;
        }
        // Copied into its own array, which getCookie copies again for callers.
        this.cookie = new byte[cookieLength];
        System.arraycopy(packetBuffer.getBuffer(), cookieOffset, this.cookie, 0, cookieLength);
        this.payload = parseJsonPayload(this.control, packetBuffer);
        return this;
    }

    /**
     * The sum is computed as a long so a large offset plus length cannot wrap negative:
     * 2,000,000,000 + 500,000,000 overflows an int, but as a long it exceeds any array length. A
     * null buffer or a negative value also fails.
     */
    private static boolean isInBuffer(PacketBuffer packetBuffer, int offset, int length) {
        byte[] buffer = packetBuffer.getBuffer();
        return buffer != null && offset >= 0 && length >= 0 && (long) offset + length <= buffer.length;
    }

    /**
     * Valid only with a non-empty campaignId and a campaignType of 0 or 1.
     */
    public boolean isCampaignValid() {
        if (this.campaignInfo == null) {
            return false;
        }
        String campaignId = this.campaignInfo.optString("campaignId");
        int campaignType = this.campaignInfo.optInt("campaignType", -1);
        if (TextUtils.isEmpty(campaignId) || (campaignType != 0 && campaignType != 1)) {
            return false;
        }
        return true;
    }

    public boolean isMsgTypeOne() {
        if (this.campaignInfo == null) {
            return false;
        }
        return this.campaignInfo.optInt("msgType", -1) == 1;
    }

    /**
     * Checks position 3 of the campaign control value (0 when absent) through BitUtil.isBitSet;
     * false without campaign info.
     */
    public boolean hasFlag3() {
        if (this.campaignInfo == null) {
            return false;
        }
        return BitUtil.isBitSet(this.campaignInfo.optInt("control", 0), 3);
    }

    /**
     * False without campaign info, and false when BitUtil.getBits over the campaign control value
     * with arguments 0 and 2 yields 1 or 2. Any other result gives true.
     */
    public boolean isNotBlocked() {
        if (this.campaignInfo == null) {
            return false;
        }
        int bits = BitUtil.getBits(this.campaignInfo.optInt("control", 0), 0, 2);
        return !(bits == 1 || bits == 2);
    }

    public int getCategoryType() {
        return this.categoryType;
    }

    public JSONObject getMsgBody() {
        return this.msgBody;
    }

    public int getActivityId() {
        return this.activityId;
    }

    public int getRevokeUserId() {
        return this.revokeUserId;
    }

    public String getGroup() {
        return this.group;
    }

    public String getTag() {
        return this.tag;
    }

    public int getPriority() {
        return this.priority;
    }

    public JSONObject getCampaignInfo() {
        return this.campaignInfo;
    }

    /**
     * Needs a payload; returns -1 when the key is absent.
     */
    public int getRevokeNotifyId() {
        return this.payload.optInt("revokeNotifyId", -1);
    }

    /**
     * Needs msgBody, set by parsePayload or the campaign and zone constructors. A sticky campaign
     * with no id in msgContent gets the campaign-based id. Otherwise a group, ignored when
     * hasFlag3 holds, is hashed together with dispPkgName. Without a group, a tag's hash replaces
     * any given id. With neither, a given notifyId is kept, and only when it is -1 is mcMsgId plus
     * dispPkgName hashed. The result is written back and notifyType becomes 1.
     */
    public int generateNotifyId() {
        if (this.msgBody.length() == 0) {
            PushLogger.errorMessage("payload's msg field not exist!");
            return -1;
        }
        JSONObject msgContent = this.msgBody.optJSONObject("msgContent");
        if (msgContent == null) {
            PushLogger.errorMessage("payload's msg content field not exist!");
            return -1;
        }
        int notifyId = msgContent.optInt("notifyId", -1);
        if (isSticky() && notifyId == -1) {
            return generateStickyNotifyId(msgContent);
        }
        String group = "";
        if (!hasFlag3()) {
            group = this.msgBody.optString("group");
        }
        String tag = this.msgBody.optString("tag");
        String dispPkgName = msgContent.optString("dispPkgName");
        String mcMsgId = getMcMsgId();
        // Example: group "news" and dispPkgName "a.b" give "newsa.b".hashCode(); with no group, no
        // tag and notifyId 7, the id stays 7.
        if (TextUtils.isEmpty(group)) {
            if (!TextUtils.isEmpty(tag)) {
                notifyId = tag.hashCode();
            }
            if (notifyId == -1) {
                notifyId = (mcMsgId + dispPkgName).hashCode();
            }
        } else {
            notifyId = (group + dispPkgName).hashCode();
        }
        try {
            msgContent.putOpt("notifyId", notifyId);
            this.msgBody.put("msgContent", msgContent);
            this.notifyType = 1;
            return notifyId;
        } catch (JSONException unused) {
            PushLogger.errorMessage("generate new notify id exception.");
            return -1;
        }
    }

    public int getNotifyType() {
        return this.notifyType;
    }

    /**
     * Sticky means campaign info with a sticky object and a non-empty campaignId, the same id that
     * generateStickyNotifyId hashes.
     */
    public boolean isSticky() {
        return (this.campaignInfo == null || this.campaignInfo.optJSONObject("sticky") == null || TextUtils.isEmpty(this.campaignInfo.optString("campaignId"))) ? false : true;
    }

    /**
     * Whether the campaign shield (CampaignShield) applies; which campaigns it spares is not in the
     * code, so every campaign message is checked.
     */
    public boolean isShieldCheckRequired() {
        return this.campaignInfo != null;
    }

    public boolean hasFlag4() {
        if (this.campaignInfo == null) {
            return false;
        }
        return BitUtil.isBitSet(this.campaignInfo.optInt("control", 0), 4);
    }

    /**
     * Without campaign info this returns false, not true, so it is not the plain negation of a bit
     * check.
     */
    public boolean isNotFlag7() {
        if (this.campaignInfo == null) {
            return false;
        }
        return !BitUtil.isBitSet(this.campaignInfo.optInt("control", 0), 7);
    }

    public long getReceivedTime() {
        return this.receivedTime;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean isCampaignTypeOne() {
        if (this.campaignInfo == null) {
            return false;
        }
        return this.campaignInfo.optInt("campaignType", -1) == 1;
    }

    public boolean hasMsgCtrlBit0() {
        return BitUtil.isBitSet(getMsgCtrl(), 0);
    }

    public int getMsgCtrlBits23() {
        return BitUtil.getBits(getMsgCtrl(), 2, 3);
    }

    /**
     * Reports false whenever configuration switch 12 is off, whatever msgCtrl holds.
     */
    public boolean hasMsgCtrlBit1() {
        if (!PushConfig.isSwitchOn(12)) {
            return false;
        }
        return BitUtil.isBitSet(getMsgCtrl(), 1);
    }

    /**
     * Adds rather than ORs: addFlags(1, 3) adds 8, and calling it twice gives 16, which carries
     * into the next position.
     */
    public void addFlags(int value, int shift) {
        this.flags += value << shift;
    }

    public String getAppId() {
        return this.appId;
    }

    public int getBusinessType() {
        return this.businessType;
    }

    public String getDisplayTime() {
        return this.displayTime;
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

    public String getMcMsgId() {
        return this.mcMsgId;
    }

    public int getMsgType() {
        return this.msgType;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public String getProfileId() {
        return this.profileId;
    }

    /**
     * Frequency quota from msgContent.freqCtrlNum, 2 when that key or msgContent is missing;
     * msgBody must be set.
     */
    public int getQuota() {
        JSONObject msgContent = this.msgBody.optJSONObject("msgContent");
        return msgContent != null ? msgContent.optInt("freqCtrlNum", 2) : 2;
    }

    public int getStartFlag() {
        return this.startFlag;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public int getTaskType() {
        return this.taskType;
    }

    public String getToken() {
        return this.token;
    }

    public int getUserId() {
        return this.userId;
    }

    public int getVersion() {
        return this.version;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
