/*
 * Sets up an elliptic-curve key agreement with the push server, then carries commands in AES-GCM
 * frames over the connection's streams. init generates a key pair, sends the public key in a 0x25
 * message and keeps the streams. When readCmdId later reads the server's 0x26 answer, it reads the
 * server IV, derives the shared key from the configured server public key, marks the channel
 * initialized and registers the device. After that, sendUpLink encrypts a command from sendBuf
 * through encBuf into a 0x30 frame. readCmdId decrypts each incoming 0x30 frame into recvBuf and
 * returns its inner command id.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.huawei.android.pushagent.PushService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * The buffers and serverIv are static, so every instance shares them. Each frame is one command
 * byte, a two-byte length, then the body.
 */
public class SecureChannel {
    /**
     * Holds the decrypted body of the last 0x30 frame; readCmdId leaves its read position past the
     * inner command byte and the two bytes after it.
     */
    private static PacketBuffer recvBuf = new PacketBuffer(3072);
    private OutputStream output;
    private InputStream input;
    private static PacketBuffer sendBuf = new PacketBuffer(1024);
    private static PacketBuffer encBuf = new PacketBuffer(1024);
    /**
     * Held only from init until initAesKey has used it, then set to null.
     */
    private PrivateKey privateKey;
    private static final byte headerBuf[] = new byte[2];
    private static final byte serverIv[] = new byte[GcmCipher.ivLength];
    /**
     * Raw encrypted frame body, replaced by a larger array when a frame's length exceeds it.
     */
    private static byte payloadBuf[] = new byte[3072];
    /**
     * Count of valid bytes in payloadBuf from the last readFrame.
     */
    private int payloadLen;
    // True from the key exchange's answer until the next init or close.
    private volatile boolean initialized;

    /**
     * On success encBuf holds a whole frame: command byte 0x30 at index 0, the frame length at
     * indexes 1 and 2, and the ciphertext after them. The offset 3 given to the cipher leaves room
     * for those three bytes.
     */
    private boolean encryptUpLink(boolean useServerIv) {

        boolean encrypted = GcmCipher.encrypt(sendBuf, useServerIv ? serverIv : null, encBuf, 3);
        if (!encrypted) {
            PushLogger.error("aes gcm encrypt data error");
            return false;
        }

        encBuf.getBuffer()[0] = 0x30;
        return BitUtil.writeShort(encBuf.getDataLength(), encBuf.getBuffer(), 1);
    }

    private int readFully(byte[] buffer, int len) throws IOException {

        int offset;

        // The whole buffer is zeroed first, not only the first len bytes. Reads repeat because
        // InputStream.read may return fewer bytes than asked.
        for (Arrays.fill(buffer, 0, buffer.length, (byte) 0), offset = 0; offset < len; ) {

            int readLen = input.read(buffer, offset, len - offset);
            // End of stream is reported as event 304 and recorded in NetRecord at level 3 before
            // failing.
            if (readLen == -1) {
                PushLogger.error("read -1, there is no more data because the end of the stream has been reached");
                StatisticsReporter.reportEvent(304);
                NetRecord.add(304, (byte)3);
                return -1;
            }

            offset += readLen;
        }

        return offset;
    }

    private boolean readFrame() throws IOException {

        int recvLen = readFully(headerBuf, 2);
        if (recvLen == -1) {
            return false;
        }

        // The two-byte length counts the whole frame, including the command byte readCmdId already
        // consumed and these two length bytes. The body is therefore dataLength minus 3, so a
        // length of 100 reads 97 bytes.
        int dataLength = BitUtil.readShort(headerBuf, 0);
        if (dataLength > payloadBuf.length) {
            // The new array gets 1024 bytes of slack beyond the frame length.
            payloadBuf = new byte[dataLength + 1024];
        }

        recvLen = readFully(payloadBuf, dataLength - 1 - 2);
        if (recvLen == -1) {
            return false;
        }

        payloadLen = recvLen;
        return true;
    }

    private boolean initAesKey() {

        try {

            String serverPublicKey = PushConfig.getInstance().getServerPublicKey();
            if (TextUtils.isEmpty(serverPublicKey)) {
                return false;
            }

            // The server key is Base64 with default flags (0). The private key is cleared right
            // after use, so each key pair serves one agreement.
            byte[] generatedKey = EcdhUtils.generateSharedSecret(EcdhUtils.decodePublicKey(Base64.decode(serverPublicKey, 0)), privateKey);
            privateKey = null;

            // GcmCipher is keyed only with a 32-byte secret; any other length leaves initialized
            // false.
            if (generatedKey.length != 32) {
                StatisticsReporter.reportEvent(52, "ecc secret key length not 32");
                PushLogger.error("generated ecc secret key length not 32");
                return false;
            }

            // aes gcm
            GcmCipher.setKey(generatedKey);
            initialized = true;
            PushLogger.info("socket protocol is initialized success!");
            return true;

        } catch (Exception e) {
            StatisticsReporter.reportException(52, e, true, "process 0x26 exception");
            PushLogger.error("process 0x26 exception: ", e);
            return false;
        }
    }

    private boolean receivePubKeyResp() {

        try {

            int recvLen = readFully(headerBuf, headerBuf.length);
            if (recvLen == -1) {
                return false;
            }

            // This length also counts the whole frame: the 0x26 byte, two length bytes, one status
            // byte and the IV, hence ivLength plus 4.
            int remainStrLen = BitUtil.readShort(headerBuf, 0);
            if (GcmCipher.ivLength + 4 != remainStrLen) {
                PushLogger.error("exchange public key response message length error(not 16): " + remainStrLen);
                return false;
            }

            // A status byte of 0 means the server accepted the key; any other value, including -1
            // at end of stream, fails.
            if (input.read() == 0) {

                recvLen = readFully(payloadBuf, GcmCipher.ivLength);
                if (recvLen == -1) {

                    return false;
                }

                // The static serverIv is cleared before copying, so all instances see the new
                // value.
                Arrays.fill(serverIv, 0, serverIv.length, (byte) 0);
                System.arraycopy(payloadBuf, 0, serverIv, 0, GcmCipher.ivLength);
                return true;
            }

            PushLogger.error("public key exchange failed, server not accept.");
            return false;

        } catch (IOException e) {
            PushLogger.error("public key exchange failed, Exception:", e);
            return false;
        }
    }

    /**
     * Called after readCmdId has read 0x26. It reports event 52 if the response cannot be read,
     * and otherwise goes on to derive the key.
     */
    private boolean handleKeyExchange() {

        PushLogger.info("0x26 received");

        boolean received = receivePubKeyResp();
        if (!received) {
            StatisticsReporter.reportEvent(52, "Ecc get server key error");
            PushLogger.error("get server key error");
            return false;
        }

        return initAesKey();
    }

    /**
     * Layout: 0x25, two length bytes covering the whole message, the configured key version, then
     * the encoded public key. A 91-byte key gives a 95-byte message whose length field is 95.
     */
    private byte[] buildExchangeMsg(byte[] payload) {

        byte[] msg = new byte[payload.length + 4];

        msg[0] = 0x25;

        byte[] lenBytes = BitUtil.lengthToBytes(msg.length);
        System.arraycopy(lenBytes, 0, msg, 1, 2);

        msg[3] = (byte) PushConfig.getInstance().getKeyVersion();
        System.arraycopy(payload, 0, msg, 4, payload.length);

        return msg;
    }

    public boolean init(InputStream is, OutputStream os) {
        try {

            KeyPair keyPair = EcdhUtils.generateKeyPair();
            byte[] encoded = keyPair.getPublic().getEncoded();
            privateKey = keyPair.getPrivate();
            // Cleared before sending, so isInitialized stays false until the server's 0x26 answer
            // is processed.
            initialized = false;

            byte[] msgBuf = buildExchangeMsg(encoded);
            if (msgBuf.length == 0) {
                PushLogger.error("exchangePubKeyMsg is null");
                return false;
            }

            // 0x25
            PushLogger.info("process cmdid to send to pushSrv: 25");
            os.write(msgBuf);
            os.flush();

            // The streams are stored only after the exchange message has been written and flushed;
            // on an exception both keep their previous values.
            output = os;
            input = is;
            return true;

        } catch (Exception e) {
            StatisticsReporter.reportException(52, e, true, "Ecc");
            PushLogger.error("socket protocol init exception: ", e);
            return false;
        }
    }

    /**
     * Builds a standalone 0x30 frame in a new array, without touching sendBuf or encBuf. An empty
     * result from the cipher yields an empty array. Example: 40 cipher bytes give a 43-byte frame
     * whose length field is 43.
     */
    public byte[] encrypt(byte[] data, boolean useServerIv) {

        byte[] encryptedData = GcmCipher.encryptBytes(data, useServerIv ? serverIv : null);
        if (encryptedData.length == 0) {
            PushLogger.error("aes encrypt data error");
            return new byte[0];
        }

        byte[] msg = new byte[encryptedData.length + 3];
        msg[0] = 0x30;
        byte[] lenBytes = BitUtil.lengthToBytes(msg.length);
        System.arraycopy(lenBytes, 0, msg, 1, 2);
        System.arraycopy(encryptedData, 0, msg, 3, encryptedData.length);

        return msg;
    }

    /**
     * input is kept. sendUpLink fails from here on because output is null, until init sets it
     * again.
     */
    public void close() {
        output = null;
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * cmd fills the shared sendBuf. The method returns true only when the encrypted frame has been
     * written and flushed; otherwise it logs the first failing step and returns false. An
     * IOException from writing propagates.
     */
    public boolean sendUpLink(BufferedCommand cmd) throws IOException {

        String msg;
        if (this.output == null) {
            msg = "output stream is null";
        } else {

            cmd.handle(sendBuf);
            if (sendBuf.getDataLength() <= 0) {
                msg = "upLinkBuffer valid length <= 0";
            } else {

                // upLinkBuffer to encBuf
                boolean encrypted = encryptUpLink(false);
                if (!encrypted) {
                    msg = "upLinkBuffer encrypt failure";
                } else {
                    // send encBuf to server
                    output.write(encBuf.getBuffer(), 0, encBuf.getDataLength());
                    output.flush();
                    return true;
                }
            }
        }

        PushLogger.error(msg);
        return false;
    }

    /**
     * Returns -1 on every failure and records each in NetRecord: end of stream as 304, a failed
     * key exchange or registration as 52 at level 4, a decrypt failure as 87, and an unexpected
     * command byte as 88.
     */
    public int readCmdId() throws IOException {

        if (input == null) {
            PushLogger.error("socket input stream is null");
            return -1;
        }

        int cmdId = input.read();
        if (cmdId == -1) {
            PushLogger.error("read -1 from input stream");
            StatisticsReporter.reportEvent(304);
            NetRecord.add(304, (byte)3);
            return -1;
        }

        if (cmdId == 0x26) {

            // A timeout of 0 turns off the socket read timeout before the exchange and
            // registration steps.
            ConnectManager.getPushConnection().getSocket().setSoTimeout(0);
            boolean exchanged = handleKeyExchange();
            // The device is registered only after the key exchange succeeds, and 0x26 is returned
            // only when both succeed.
            if (exchanged && DeviceRegistrar.registerDevice(PushService.getAppContext())) {
                return cmdId;
            }

            NetRecord.add(52, (byte)4);
            return -1;
        }

        if (cmdId == 0x30) {

            boolean success = readFrame();
            if (!success) {
                return -1;
            }

            success = GcmCipher.decrypt(payloadBuf, payloadLen, recvBuf);
            if (!success) {
                PushLogger.error("aes decrypt server msg error");
                TvPowerHandler.sendSocketCloseReason((byte) 4);
                StatisticsReporter.reportEvent(87);
                NetRecord.add(87, (byte)3);
                return -1;
            }

            // The first decrypted byte is the inner command id; the next two bytes are skipped, so
            // callers of getRecvBuffer start reading at the body.
            cmdId = recvBuf.readUnsignedByte();
            recvBuf.advance(2);

            // A -1 here is recorded as code 16 and still returned to the caller.
            if (cmdId == -1) {
                NetRecord.add(16, (byte)3);
            }

            return cmdId;
        }

        PushLogger.error("cmdId not 0x30, it is: " + BitUtil.toHexString((byte)cmdId));

        TvPowerHandler.sendSocketCloseReason((byte) 3);

        StatisticsReporter.reportEvent(88);
        NetRecord.add(88, (byte)3);
        return -1;
    }

    public PacketBuffer getRecvBuffer() {
        return recvBuf;
    }
}
