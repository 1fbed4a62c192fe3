/*
 * Encodes the acknowledgement for a received push message. The frame holds command id, two-byte
 * frame length, message id with a one-byte length, token with a two-byte length, flag and control
 * byte, then an optional cookie and an optional JSON payload, each with a two-byte length. handle
 * sets the cookie (0x20) and payload (0x02) bits of the control byte from what is present, so the
 * reader knows which tails follow. recordCost adds a timing entry to the payload, so it must run
 * before handle for that entry to be sent. After clear, handle writes nothing.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDataRspMessage extends BufferedCommand {
    private byte[] cookie;
    private byte flag;
    private JSONObject payload;
    private byte[] token;
    private byte control;
    private byte[] msgId;

    /**
     * The message id arrives as hex and is stored as raw bytes, empty when absent. Of the given
     * control byte, only bits 0x10 and 0x04 are kept.
     */
    public PushDataRspMessage(String msgId, byte flag, byte control, byte[] cookie, String token) {
        super((byte) 69);
        if (TextUtils.isEmpty(msgId)) {
            this.msgId = new byte[0];
        } else {
            this.msgId = BitUtil.hexToBytes(msgId);
        }
        this.flag = flag;
        if ((control & 0x10) == 16) {
            this.control |= 0x10;
        }
        if ((control & 4) == 4) {
            this.control |= 4;
        }
        assignCookie(cookie);
        this.token = StringUtils.toBytes(token);
    }

    /**
     * Copies the array so later changes by the caller do not alter what is encoded. Null becomes
     * an empty array, which handle treats as no cookie.
     */
    private void assignCookie(byte[] cookie) {
        if (cookie == null) {
            this.cookie = new byte[0];
            return;
        }
        this.cookie = new byte[cookie.length];
        System.arraycopy(cookie, 0, this.cookie, 0, cookie.length);
    }

    @Override
    public void handle(PacketBuffer packetBuffer) {
        // After clear the id is null, so a zero data length is set and no frame is written.
        if (this.msgId == null) {
            PushLogger.error("encode error, mcMsgId is null");
            packetBuffer.setDataLength(0);
            return;
        }
        byte[] payloadBytes = this.payload == null ? new byte[0] : StringUtils.toBytes(this.payload.toString());
        // The cookie and payload bits are set again below from this call's fields; one left from
        // an earlier call would announce bytes that are not written.
        this.control = (byte) (this.control & ~0x22);
        // The 8 fixed bytes are command id 1, length 2, id length 1 (together the 4), token length
        // 2, flag 1 and control 1. For an 8-byte id, a 32-byte token, no cookie and a 20-byte
        // payload: 8+4+2+32+1+1 = 48, plus 20+2 gives 70.
        int length = this.msgId.length + 0 + 4 + 2 + this.token.length + 1 + 1;
        if (!(this.cookie == null || this.cookie.length == 0)) {
            length += this.cookie.length + 2;
            this.control = (byte) (this.control | 32);
        }
        if (payloadBytes.length != 0) {
            length += payloadBytes.length + 2;
            this.control = (byte) (this.control | 2);
        }
        prepareBuffer(length, packetBuffer);
        packetBuffer.writeByte(this.cmdId);
        BitUtil.writeShort(length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        packetBuffer.writeByte((byte) this.msgId.length);
        System.arraycopy(this.msgId, 0, packetBuffer.getBuffer(), packetBuffer.skip(this.msgId.length), this.msgId.length);
        BitUtil.writeShort(this.token.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        System.arraycopy(this.token, 0, packetBuffer.getBuffer(), packetBuffer.skip(this.token.length), this.token.length);
        packetBuffer.writeByte(this.flag);
        packetBuffer.writeByte(this.control);
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("encode response message, control:" + this.control);
        }
        if ((this.control & 0x20) == 32) {
            BitUtil.writeShort(this.cookie.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
            System.arraycopy(this.cookie, 0, packetBuffer.getBuffer(), packetBuffer.skip(this.cookie.length), this.cookie.length);
        }
        if ((this.control & 2) == 2) {
            BitUtil.writeShort(payloadBytes.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
            System.arraycopy(payloadBytes, 0, packetBuffer.getBuffer(), packetBuffer.skip(payloadBytes.length), payloadBytes.length);
        }
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void clear() {
        this.msgId = null;
        this.cookie = null;
        this.token = null;
    }

    /**
     * Stores the time elapsed since receivedTime as "cost" in the payload. This happens only when
     * both exist and the user-experience or analytics setting allows it. The subtraction from
     * SystemClock.elapsedRealtime makes sense only when receivedTime came from that same clock:
     * received at 1000 and handled at 1250 gives 250.
     */
    public void recordCost(long receivedTime) {
        if (receivedTime == 0 || this.payload == null) {
            PushLogger.forceInfoMessage("receivedTime not set, when msg arrived.");
        } else if (PushUtils.getUserExperienceInvolved(PushService.getAppContext()) == 1 || PushUtils.getAnalyticsState(PushService.getAppContext()) != 0) {
            try {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                this.payload.put("cost", elapsedRealtime - receivedTime);
                if (PushLogger.isDebugEnabled()) {
                    PushLogger.forceDebug("rsp payload received time: " + receivedTime + " end time: " + elapsedRealtime + " cost: " + (elapsedRealtime - receivedTime));
                }
            } catch (JSONException unused) {
                PushLogger.error("msg response set payload cost, occur json exception.");
            }
        }
    }

    public byte getFlag() {
        return this.flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public void setCookie(byte[] cookie) {
        assignCookie(cookie);
    }

    public void setMsgId(String msgId) {
        this.msgId = BitUtil.hexToBytes(msgId);
    }

    public void setToken(String token) {
        this.token = StringUtils.toBytes(token);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("PushDataRspMessage").append(",cmdId:0x").append(getCmdName()).append(",msgId:").append(BitUtil.toHexString(this.msgId)).append(",flag:").append(this.flag);
        return sb.toString();
    }
}
