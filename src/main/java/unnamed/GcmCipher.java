/*
 * Does AES-GCM encryption and decryption of packet buffers and byte arrays with one static key and
 * one shared Cipher, and the public entry points are serialized by the class lock. Encrypted
 * output is laid out as the IV of ivLength bytes followed by the ciphertext with its 128-bit tag.
 * decrypt reads the IV back from the first ivLength bytes of its input. The key used is whatever
 * setKey last installed. When a caller passes no IV, random bytes are written into the shared
 * defaultIv buffer and used instead.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * GCM加解密工具类
 */
public final class GcmCipher {
    /**
     * Set only by setKey and read by every init; it stays null until a 32-byte key arrives.
     */
    private static SecretKeySpec secretKey;
    // IV长度
    public static final int ivLength = AesCipherSpec.getIvLength(Cipher.ENCRYPT_MODE);
    /**
     * Shared scratch IV that is refilled with random bytes whenever a caller passes null; its
     * bytes are copied into the output while the lock is still held.
     */
    private static final byte[] defaultIv = new byte[ivLength];

    /**
     * Created in the static block, set to null after a GeneralSecurityException, and recreated
     * lazily on the next use.
     */
    private static Cipher cipher;

    static {
        try {
            cipher = Cipher.getInstance(AesCipherSpec.getTransformation(Cipher.ENCRYPT_MODE));
        } catch (GeneralSecurityException e) {
            PushLogger.error("create cipher inst exception");
        }
    }

    /**
     * 将sourceMessage加密，加密后的密文写入targetMessage
     *
     * @param sourceMessage 明文信息
     * @param iv iv，为空时使用随机iv
     * @param targetMessage 存储加密后的数据
     * @param offset 存储偏移
     * @return 是否加密成功
     */
    public static synchronized boolean encrypt(PacketBuffer sourceMessage, byte[] iv, PacketBuffer targetMessage,
                                               int offset) {
        // The target's array is checked here because encryptInternal reads its length without a
        // null check.
        if (null == sourceMessage || null == targetMessage || null == targetMessage.getBuffer() || offset < 0) {
            return false;
        }
        if (iv == null) {
            RandomUtils.fillRandom(defaultIv);
            return encryptInternal(sourceMessage, defaultIv, targetMessage, offset);
        }
        return encryptInternal(sourceMessage, iv, targetMessage, offset);
    }

    /**
     * 大包AES/GCM解密
     *
     * @param sourceMessage 源数据
     * @param dataLen 源数据实际长度
     * @param targetMessage 解密后数据存储缓冲区
     * @return 是否解密成功
     */
    public static synchronized boolean decrypt(byte[] sourceMessage, int dataLen, PacketBuffer targetMessage) {
        // dataLen must exceed ivLength; with an ivLength of 12, for example, a 12-byte input is
        // rejected before the cipher is touched.
        if (null == sourceMessage || sourceMessage.length <= ivLength || dataLen <= ivLength || null == targetMessage) {
            PushLogger.error("decrypt data error, input params invalid");
            return false;
        }
        try {
            // The IV comes from the first ivLength bytes of the input, matching what
            // encryptInternal and encryptWithIv place in front of the ciphertext.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, sourceMessage, 0, ivLength);
            if (cipher == null) {
                cipher = Cipher.getInstance(AesCipherSpec.getTransformation(Cipher.ENCRYPT_MODE));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec, RandomUtils.getSecureRandom());
            // getOutputSize bounds the plaintext of the dataLen - ivLength ciphertext bytes, so
            // the target is grown before doFinal writes into it.
            int dataLength = cipher.getOutputSize(dataLen - ivLength);
            if (targetMessage.getBuffer().length < dataLength) {
                targetMessage.expand(dataLength);
            }
            byte[] bufferArray = targetMessage.getBuffer();
            // Zeroing the whole array clears leftovers of earlier, longer messages beyond the new
            // data length.
            Arrays.fill(bufferArray, (byte) 0);
            int decryptedLen = cipher.doFinal(sourceMessage, ivLength, dataLen - ivLength, bufferArray);
            // The data length comes from doFinal's actual count rather than the bound, and
            // position rewinds to 0 for readers.
            targetMessage.setDataLength(decryptedLen);
            targetMessage.setPosition(0);
            return true;
        } catch (GeneralSecurityException e) {
            // A failed init leaves the shared cipher without a provider: take a new one next time.
            cipher = null;
            PushLogger.forceError("decrypt failed", e);
            return false;
        }
    }

    /**
     * 加密接口
     *
     * @param sourceMessage 待加密数据
     * @param iv iv
     * @param targetMessage 加密后数据存储缓冲区
     * @param offset 存储加密后数据的偏移
     * @return 是否成功加密 true:成功 false:失败
     */
    private static boolean encryptInternal(PacketBuffer sourceMessage, byte[] iv, PacketBuffer targetMessage,
                                           int offset) {
        // Rejects an IV of the wrong length and a source whose stated data length exceeds its own
        // array.
        if (sourceMessage.getBuffer() == null || iv == null || iv.length != ivLength || sourceMessage.getBuffer().length
            < sourceMessage.getDataLength()) {
            PushLogger.error("encrypt data error, input params invalid");
            return false;
        }
        try {
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            if (cipher == null) {
                cipher = Cipher.getInstance(AesCipherSpec.getTransformation(Cipher.ENCRYPT_MODE));
            }
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec, RandomUtils.getSecureRandom());
            // Target size is offset plus IV plus ciphertext with tag. With offset 4, a 12-byte IV
            // and 100 plaintext bytes, getOutputSize gives 116, so the target needs 132 bytes.
            int dataLength = cipher.getOutputSize(sourceMessage.getDataLength()) + iv.length + offset;
            if (targetMessage.getBuffer().length < dataLength) {
                targetMessage.expand(dataLength);
            }
            byte[] targetBuffer = targetMessage.getBuffer();
            // The whole array is zeroed, including the first offset bytes; only the IV and the
            // ciphertext are written back.
            Arrays.fill(targetBuffer, (byte) 0);
            System.arraycopy(iv, 0, targetBuffer, offset, iv.length);
            // Ciphertext is written right after the IV, and the stored length adds back IV and
            // offset, so the example above stores 116 + 12 + 4 = 132.
            int encryptedLen = cipher.doFinal(sourceMessage.getBuffer(), 0, sourceMessage.getDataLength(),
                targetBuffer, iv.length + offset) + iv.length + offset;
            targetMessage.setDataLength(encryptedLen);
            targetMessage.setPosition(0);
            return true;
        } catch (GeneralSecurityException e) {
            // A failed init leaves the shared cipher without a provider: take a new one next time.
            cipher = null;
            PushLogger.forceError("encrypt failed", e);
            return false;
        }
    }

    /**
     * 加密并且返回加密后的数据。
     *
     * @param input 待加密数据
     * @param iv iv
     * @return output 加密后的数据
     */
    public static synchronized byte[] encryptBytes(byte[] input, byte[] iv) {
        // Null or empty input returns an empty array without encrypting, the same value that
        // signals failure.
        if (input == null || input.length == 0) {
            return new byte[0];
        }
        if (iv == null) {
            RandomUtils.fillRandom(defaultIv);
            return encryptWithIv(input, defaultIv);
        }
        return encryptWithIv(input, iv);
    }

    private static byte[] encryptWithIv(byte[] input, byte[] iv) {
        if (iv == null || iv.length != ivLength) {
            return new byte[0];
        }
        try {
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            if (cipher == null) {
                cipher = Cipher.getInstance(AesCipherSpec.getTransformation(Cipher.ENCRYPT_MODE));
            }
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec, RandomUtils.getSecureRandom());
            byte[] encryptBytes = cipher.doFinal(input);
            // copyOf puts the IV first and pads with zeros, which arraycopy then overwrites with
            // ciphertext and tag.
            byte[] result = Arrays.copyOf(iv, iv.length + encryptBytes.length);
            System.arraycopy(encryptBytes, 0, result, iv.length, encryptBytes.length);
            return result;
        } catch (GeneralSecurityException e) {
            // A failed init leaves the shared cipher without a provider: take a new one next time.
            cipher = null;
            PushLogger.forceError("encrypt failed.", e);
            return new byte[0];
        }
    }

    /**
     * 设置工作密钥
     *
     * @param workKeyBytes 工作密钥
     */
    public static void setKey(byte[] workKeyBytes) {
        // Only 32-byte keys are accepted; any other length keeps the previous key.
        if (workKeyBytes == null || workKeyBytes.length != 32) {
            PushLogger.error("generate secret key spec error, input params null");
            return;
        }
        secretKey = new SecretKeySpec(workKeyBytes, "AES");
    }
}
