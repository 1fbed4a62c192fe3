package unnamed;

import java.lang.ref.WeakReference;

/**
 * Whether tokens are kept encrypted: type 1 means SenderInfo rows and token writes hold
 * StringCipher ciphertext.
 */
public class EncryptConfig extends PushPreferences {
    private static WeakReference<EncryptConfig> instanceRef = new WeakReference<>(new EncryptConfig());

    private EncryptConfig() {
        super("EncryptConfig");
    }

    public static synchronized EncryptConfig getInstance() {
        EncryptConfig current = instanceRef.get();
        if (current == null) {
            current = new EncryptConfig();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public int getEncryptType() {
        return getInt("encryptType", 1);
    }
}
