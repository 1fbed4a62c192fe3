/*
 * Keeps the work key used by StringCipher, stored encrypted in file s next to four files of random
 * key parts. A key is derived from the four parts by RootKeyDeriver, and WorkKeyCipher encrypts
 * and decrypts the work key with it. getWorkKey loads the files, generates new material when no
 * encrypted key exists, and tries older formats through decryptWorkKey. When an older format
 * matches, it saves s again in the current format. The parts and the encrypted key are cached in
 * static fields and dropped again on the getWorkKey call after an initialising one, while workKey
 * stays cached.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

/**
 * 管理密钥的类
 */
public abstract class SecretKeyManager {

    /**
     * 正式的使用密钥
     */
    private static String workKey;

    /**
     * 模块M的密钥A
     */
    private static String keyPartM;

    /**
     * 模块P的密钥B
     */
    private static String keyPartP;

    /**
     * 模块D的密钥C
     */
    private static String keyPartD;

    /**
     * 模块T的密钥D
     */
    private static String keyPartT;

    /**
     * 用派生密钥加密工作密钥得到的密钥S
     */
    private static String encryptedKeyS;

    /**
     * 是否需要清除
     */
    private static boolean needClear;

    /**
     * 生成各个密钥分量和工作密钥，并保存
     */
    public static synchronized void generateKeys() {
        // hasKeyS looks only at memory, so a stored key is seen here only after loadKeys has read
        // it; getWorkKey calls loadKeys first.
        if (hasKeyS()) {
            PushLogger.forceInfoMessage("secret key already exist.");
            return;
        }
        // 随机生成模块M的密钥分量A；随机生成模块P的密钥分量B；随机生成模块D的密钥分量C；随机生成模块T的密钥分量D
        keyPartM = RandomStringUtil.generate(32);
        keyPartP = RandomStringUtil.generate(32);
        keyPartD = RandomStringUtil.generate(32);
        keyPartT = RandomStringUtil.generate(32);
        // 随机生成工作密钥，长度为32的字符串
        workKey = RandomStringUtil.generate(32);
        // 使用四个密钥分量派生的密钥加密工作密钥
        String workKeyEncrypted = encryptedKeyS = WorkKeyCipher.encrypt(workKey, derivedKey());
        // 保存密钥分量A、密钥分量B、密钥分量C、密钥分量D和工作密钥S
        saveKeys(keyPartM, keyPartP, keyPartD, keyPartT, workKeyEncrypted);
        PushLogger.forceInfoMessage("generate D.");
    }

    /**
     * 保存密钥分量
     *
     * @param keyM 模块M的分量
     * @param keyP 模块P的分量
     * @param keyD 模块D的分量
     * @param keyT 模块T的分量
     * @param keyS 加密后的工作密钥S
     */
    public static synchronized void saveKeys(String keyM, String keyP, String keyD, String keyT, String keyS) {
        // Files are written in the order m, p, d, t, s, and each cached field is updated right
        // after its write. An IOException stops the sequence, leaving earlier files and fields
        // changed and later ones untouched.
        try {
            KeyFileUtil.writeFile(keyM, "/data/misc/hwpush/math/m");
            keyPartM = keyM;

            KeyFileUtil.writeFile(keyP, "/data/misc/hwpush/panda/p");
            keyPartP = keyP;

            KeyFileUtil.writeFile(keyD, "/data/misc/hwpush/panda/d");
            keyPartD = keyD;

            KeyFileUtil.writeFile(keyT, "/data/misc/hwpush/math/t");
            keyPartT = keyT;

            KeyFileUtil.writeFile(keyS, "/data/misc/hwpush/s");
            encryptedKeyS = keyS;
        } catch (IOException e) {
            PushLogger.error("save key occur IOException.", e);
        }
    }

    /**
     * Rewrites only the encrypted work key; used after decryptWorkKey matches an older format.
     */
    private static synchronized void saveKeyS(String keyS) {
        try {
            KeyFileUtil.writeFile(keyS, "/data/misc/hwpush/s");
            encryptedKeyS = keyS;
        } catch (IOException e) {
            PushLogger.error("save keyS occur IOException.", e);
        }
    }

    /**
     * 加载密钥部件
     */
    public static synchronized void loadKeys() {
        if (hasKeyS()) {
            PushLogger.forceInfoMessage("secret key already cached.");
            return;
        }
        PushLogger.forceInfoMessage("init secret key cache.");
        // 读取模块M的密钥分量A；读取模块P的密钥分量B；读取模块D的密钥分量C；读取模块T的密钥分量D
        keyPartM = KeyFileUtil.readFile("/data/misc/hwpush/math/m");
        keyPartP = KeyFileUtil.readFile("/data/misc/hwpush/panda/p");
        keyPartD = KeyFileUtil.readFile("/data/misc/hwpush/panda/d");
        keyPartT = KeyFileUtil.readFile("/data/misc/hwpush/math/t");
        // 读取加密后的工作密钥S
        encryptedKeyS = KeyFileUtil.readFile("/data/misc/hwpush/s");
        // 使用四个密钥分量派生的密钥解密工作密钥
        try {
            // When s is empty, nothing is decrypted and workKey keeps its previous value.
            if (!TextUtils.isEmpty(encryptedKeyS)) {
                workKey = WorkKeyCipher.decrypt(encryptedKeyS, derivedKey());
            }
        } catch (Exception e) {
            PushLogger.error("init secret key occur Exception: " + e.toString());
        }
    }

    /**
     * 获取工作密钥
     *
     * @return 工作密钥
     */
    public static String getWorkKey() {
        // needClear means an earlier call had to initialise from files, so the parts and the
        // encrypted key are now dropped from memory while workKey is returned.
        if (!TextUtils.isEmpty(workKey)) {
            if (needClear) {
                resetCache();
            }
            return workKey;
        }
        PushLogger.forceInfoMessage("work key is empty, next will init it.");
        // loadKeys reads what is on disk, and generateKeys then creates material only if no
        // encrypted key was found.
        loadKeys();
        generateKeys();
        if (!TextUtils.isEmpty(workKey)) {
            needClear = true;
            return workKey;
        }
        // Reached when s exists but did not decrypt under the current derived key in loadKeys.
        if (!TextUtils.isEmpty(workKey = decryptWorkKey())) {
            needClear = true;
        }
        return workKey;
    }

    /**
     * Formats are tried in order: the current derived key, then a RootKeyHolder built from the
     * four parts, then deriveFromBytes with part t decoded from hex. The first non-empty result
     * wins, and the last two save s again under the current key.
     */
    private static synchronized String decryptWorkKey() {
        // 使用四个密钥分量派生的密钥解密工作密钥
        workKey = WorkKeyCipher.decrypt(encryptedKeyS, derivedKey());
        if (!TextUtils.isEmpty(workKey)) {
            PushLogger.forceInfoMessage("keyS has been upgraded, no require operate again.");
            return workKey;
        }
        // 兼容用旧方式加密的工作密钥，解密成功后按当前方式重新加密保存
        RootKeyHolder rootKey = RootKeyHolder.create(keyPartM, keyPartP, keyPartD, keyPartT);
        workKey = WorkKeyCipher.decryptWithRootKey(encryptedKeyS, rootKey);
        if (!TextUtils.isEmpty(workKey)) {
            PushLogger.forceInfoMessage("keyS is encrypt by RootKeyUtil, upgrade encrypt mode.");
            saveKeyS(encryptedKeyS = WorkKeyCipher.encrypt(workKey, derivedKey()));
            return workKey;
        }
        // Part t is passed as bytes decoded from its hex text, and the flag is false whatever the
        // API level.
        byte[] targetBytes = RootKeyDeriver.deriveFromBytes(keyPartM, keyPartP, keyPartD, getPartTBytes(),
            32, false);
        workKey = WorkKeyCipher.decrypt(encryptedKeyS, targetBytes);
        if (!TextUtils.isEmpty(workKey)) {
            PushLogger.forceInfoMessage("keyS is encrypt by ExportRootKey with sha1, upgrade encrypt mode to sha256.");
            saveKeyS(encryptedKeyS = WorkKeyCipher.encrypt(workKey, derivedKey()));
            return workKey;
        }
        PushLogger.error("all mode unable to decrypt work key.");
        // An empty string, not null, so getWorkKey leaves needClear unset.
        return "";
    }

    private static byte[] derivedKey() {
        byte[] derivedKey;
        // API level 26 (O) and later pass true to RootKeyDeriver; earlier levels pass false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            derivedKey = RootKeyDeriver.derive(keyPartM, keyPartP, keyPartD, keyPartT,
                32, true);
        } else {
            derivedKey = RootKeyDeriver.derive(keyPartM, keyPartP, keyPartD, keyPartT,
                32, false);
        }
        return derivedKey;
    }

    public static boolean hasKeyS() {
        // Checks only the cached encrypted key, not the file.
        return !TextUtils.isEmpty(encryptedKeyS);
    }

    public static void clearKeys() {
        // Writes empty strings to all five files, then clears the cached encrypted and work keys,
        // so the next getWorkKey starts again from loadKeys.
        saveKeys("", "", "", "", "");

        encryptedKeyS = "";
        workKey = "";
    }

    private static byte[] getPartTBytes() {
        return BitUtil.hexToBytes(keyPartT);
    }

    private static void resetCache() {
        // workKey is kept; only the material needed to recover it is dropped from memory.
        keyPartD = null;
        keyPartM = null;
        keyPartT = null;
        keyPartP = null;
        encryptedKeyS = null;
        needClear = false;
    }
}
