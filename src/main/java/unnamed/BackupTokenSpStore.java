package unnamed;

import java.lang.ref.WeakReference;

/**
 * The tokens in use before the last region switch, kept while the database is not used. Same keys
 * and the same ciphertext values as TokenSpStore, whose entries are copied here as they are.
 */
public class BackupTokenSpStore extends TokenSpStore {
    private static WeakReference<BackupTokenSpStore> instanceRef = new WeakReference<>(new BackupTokenSpStore());

    private BackupTokenSpStore() {
        super("push_token_backup");
    }

    public static synchronized BackupTokenSpStore getInstance() {
        BackupTokenSpStore current = instanceRef.get();
        if (current == null) {
            current = new BackupTokenSpStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }
}
