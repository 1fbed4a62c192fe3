package unnamed;

import android.content.Intent;
import android.os.Parcelable;

/**
 * Reads intent extras from other processes. A bad or foreign parcel in the extras throws when the
 * bundle is unpacked; here that gives the default instead.
 */
public final class IntentExtras {
    private IntentExtras() {
    }

    public static int getIntExtra(Intent intent, String name, int def) {
        if (intent == null) {
            return def;
        }
        try {
            return intent.getIntExtra(name, def);
        } catch (RuntimeException e) {
            PushLogger.errorMessage("read int extra " + name + " failed");
            return def;
        }
    }

    public static Parcelable getParcelableExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getParcelableExtra(name);
        } catch (RuntimeException e) {
            PushLogger.errorMessage("read parcelable extra " + name + " failed");
            return null;
        }
    }
}
