package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding (AesCipherSpec index 0) for the texts StringCipher stores. The key is the
 * work key's hex decoded, so the 32-character work key gives an AES-128 key. Each encryption draws
 * a random 16-byte IV; the text form is the lowercase hex of IV followed by ciphertext. Plain text
 * is UTF-8. Failures throw; StringCipher turns them into "".
 */
public abstract class CbcCipher {
    private static final int CBC_INDEX = 0;

    public static String encrypt(String plain, String workKey) throws GeneralSecurityException {
        byte[] iv = new byte[AesCipherSpec.getIvLength(CBC_INDEX)];
        RandomUtils.fillRandom(iv);
        Cipher cipher = Cipher.getInstance(AesCipherSpec.getTransformation(CBC_INDEX));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BitUtil.hexToBytes(workKey), "AES"),
            new IvParameterSpec(iv));
        return BitUtil.toHexString(iv) + BitUtil.toHexString(cipher.doFinal(StringUtils.toBytes(plain)));
    }

    public static String decrypt(String cipherText, String workKey) throws GeneralSecurityException {
        int ivLength = AesCipherSpec.getIvLength(CBC_INDEX);
        byte[] data = BitUtil.hexToBytes(cipherText);
        if (data.length <= ivLength) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(AesCipherSpec.getTransformation(CBC_INDEX));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BitUtil.hexToBytes(workKey), "AES"),
            new IvParameterSpec(data, 0, ivLength));
        return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
    }
}
