/*
 * Brings local push secrets and stored data up to CURRENT_VERSION, but only when
 * PushUtils.isOobeCompleteOrAgreed allows it. Key material is settled first: existing
 * SecretKeyManager keys are kept, or else keys are read from one of two XML files or freshly
 * generated, and both files are then deleted. Missing keys or a failed StringCipher self test
 * reset unregister info and restore tokens. XML data is then upgraded if needed, DataMigrator
 * runs, the device id is checked, and the version is recorded.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class SecretMigrator {
    private static final int CURRENT_VERSION = 6;

    private static final String SECRET_PATH = "/data/misc/hwpush/PushLocalSecret.xml";

    private static final String LOCAL_AVENGER_FILE = "/data/misc/hwpush/LocalAvengers.xml";

    public static void upgrade(Context context) {
        if (!PushUtils.isOobeCompleteOrAgreed(
            context, null)) {
            return;
        }
        migrateSecretFiles(context);

        final int version = AppContext.getInstance().getVersion();
        // XML data is also upgraded at the current version when no device id is stored.
        if (version < CURRENT_VERSION || TextUtils.isEmpty(DeviceIdStore.getInstance().getDeviceId())) {
            PushLogger.info("update xml data, old version is " + version + ",new version is " + CURRENT_VERSION);
            XmlDataUpgrader.upgrade();
        }
        DataMigrator.migrateIfNeeded();

        checkDeviceId(context);

        // Any stored version other than 6 is overwritten, including a higher one.
        if (version == CURRENT_VERSION) {
            return;
        }
        AppContext.getInstance().setVersion(CURRENT_VERSION);
    }

    private static void migrateSecretFiles(Context context) {
        SecretKeyManager.loadKeys();
        // With keys already present, no file is read. A failed self test clears unregister info
        // and restores tokens, and the early return skips the finally block below.
        if (SecretKeyManager.hasKeyS()) {
            PushLogger.forceDebug("The local secret is already in separate file mode.");
            if (!StringCipher.selfTest()) {
                UnregisterInfoStore.getInstance().clearAll();
                new TokenRecoveryProcessor().restoreTokens(context);
            }
            return;
        }
        File secretFile = new File(SECRET_PATH); // B
        File localAvengersFile = new File(LOCAL_AVENGER_FILE);// C
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            // The LocalAvengers file wins over PushLocalSecret. Only when neither exists are new
            // keys generated and stored data re-encoded by decryptAll.
            if (localAvengersFile.exists()) { // C exists
                PushLogger.forceInfoMessage("migrate C to D.");
                // local secret file
                fis = new FileInputStream(localAvengersFile);
                isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                reader = new BufferedReader(isr);
                readSecretFile(true, reader);
            } else if (!secretFile.exists()) {  // generate A
                PushLogger.forceInfoMessage("migrate A to D.");
                SecretKeyManager.generateKeys();
                DataMigrator.decryptAll();
            } else {
                PushLogger.forceInfoMessage("migrate B to D.");
                fis = new FileInputStream(secretFile);
                isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                reader = new BufferedReader(isr);
                readSecretFile(false, reader);
            }
        } catch (FileNotFoundException e) {
            PushLogger.errorMessage("secret file not exist.");
        } catch (IOException e) {
            PushLogger.errorMessage("migrate secret occur IOException.");
        } catch (Exception e) {
            PushLogger.errorMessage("migrate secret occur Exception.");
        } finally {
            // Runs on both success and failure: each file is deleted whether or not its keys were
            // accepted, and resetIfSecretMissing then recovers if no usable key remains.
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(isr);
            IoUtils.closeQuietly(fis);
            IoUtils.deleteFile(localAvengersFile);
            IoUtils.deleteFile(secretFile);
            resetIfSecretMissing(context);
        }
    }

    private static void resetIfSecretMissing(Context context) {
        // A missing key and a failed self test lead to the same reset: event 118 is reported,
        // unregister info is cleared and tokens are restored.
        if (!SecretKeyManager.hasKeyS() || !StringCipher.selfTest()) {
            StatisticsReporter.reportEvent(118);
            PushLogger.warn("the local secret is not exist or encrypt failed, reset push.");
            UnregisterInfoStore.getInstance().clearAll();
            new TokenRecoveryProcessor().restoreTokens(context);
        }
    }

    /**
     * repairDeviceId is tried first. If it does not act, the id is kept only when every character
     * is printable ASCII (CR and LF also pass) and its length is 16 or 64. For example, a
     * 32-character id triggers a push reset. Exceptions are logged and swallowed.
     */
    private static void checkDeviceId(Context context) {
        try {
            String oldDeviceId = DeviceIdStore.getInstance().getDeviceId();
            if (TextUtils.isEmpty(oldDeviceId)) {
                PushLogger.forceInfoMessage("deviceId is null");
                return;
            }
            final int deviceIdLength = oldDeviceId.length();
            PushLogger.forceInfoMessage("deviceId length is " + deviceIdLength);
            if (repairDeviceId(context, oldDeviceId)) {
                return;
            }
            if (!isPrintableString(oldDeviceId) || (deviceIdLength != 16 && deviceIdLength
                != 64)) {
                PushLogger.forceWarnMessage(
                    "deviceId length is invalid or deviceId is not ascii, need to reset push.");
                UnregisterInfoStore.getInstance().clearAll();
                new TokenRecoveryProcessor().restoreTokens(context);
            }
        } catch (Exception e) {
            PushLogger.errorMessage("correct invalid deviceId Exception.");
        }
    }

    private static void updateLocalSecret(String captainA, String ironMan, String captainM, String spokesMan,
        String jarvis) {
        // Keys are saved only if SecretValidator accepts all five values. Otherwise nothing is
        // stored and the missing-key check resets push.
        if (SecretValidator.isValid(captainA, ironMan, captainM, spokesMan, jarvis)) {
            SecretKeyManager.saveKeys(captainA, ironMan, captainM, spokesMan, jarvis);
            PushLogger.forceInfoMessage("local secret update success.");
        }
    }

    /**
     * Each line is matched against five markers in order, and only the first marker it contains is
     * used. The value is the trimmed line with every tag stripped, so a line "<first>abc</first>"
     * yields abc. A later matching line overwrites an earlier one, and a marker never seen leaves
     * its value empty.
     */
    private static void readSecretFile(boolean isLocal, BufferedReader reader) throws IOException {
        String line;
        String captainA = "";
        String ironMan = "";
        String captainM = "";
        String spokesMan = "";
        String jarvis = "";
        while ((line = reader.readLine()) != null) {
            String avengerName = isLocal ? "CaptainA" : "first";
            if (line.contains(avengerName)) {
                captainA = line.trim().replaceAll("<[^>]+>", "");
                continue;
            }

            avengerName = isLocal ? "IronMan" : "second";
            if (line.contains(avengerName)) {
                ironMan = line.trim().replaceAll("<[^>]+>", "");
                continue;
            }

            avengerName = isLocal ? "CaptainM" : "third";
            if (line.contains(avengerName)) {
                captainM = line.trim().replaceAll("<[^>]+>", "");
                continue;
            }

            avengerName = isLocal ? "SpokesMan" : "salt";
            if (line.contains(avengerName)) {
                spokesMan = line.trim().replaceAll("<[^>]+>", "");
                continue;
            }

            avengerName = isLocal ? "Jarvis" : "work";
            if (line.contains(avengerName)) {
                jarvis = line.trim().replaceAll("<[^>]+>", "");
                continue;
            }
        }
        updateLocalSecret(captainA, ironMan, captainM, spokesMan, jarvis);
    }

    private static boolean isPrintableChar(final int low, final int high, final char ch) {
        // True for characters in the inclusive range low..high, and for CR or LF.
        return ch >= low && ch <= high || ch == '\r' || ch == '\n';
    }

    private static boolean isPrintableString(final CharSequence cs) {
        final int length = cs.length();
        for (int i = 0; i < length; i++) {
            if (!isPrintableChar(32, 126, cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when it handled the id itself. With source 2 and type 9, a differing
     * mode-2 id from DeviceIdFactory replaces the stored id. With source 1 and type 0, a differing
     * mode-1 id resets push instead, leaving the stored id unchanged. Any other pair, or a
     * matching id, returns false.
     */
    private static boolean repairDeviceId(Context context, String oldDeviceId) {
        String newDeviceId = DeviceIdFactory.create(context, 2).getDeviceId();
        DeviceIdStore deviceIdStore = DeviceIdStore.getInstance();
        int deviceType = deviceIdStore.getDeviceIdSource();
        int deviceIdType = deviceIdStore.getDeviceIdType();

        if (deviceType == 2 && deviceIdType == 9) {
            if (!oldDeviceId.equals(newDeviceId)) {
                PushLogger.forceWarnMessage("deviceType is GDPR and deviceId is need to repair");
                deviceIdStore.setDeviceId(newDeviceId);
                return true;
            } else {
                return false;
            }
        }
        if (deviceType == 1 && deviceIdType == 0) {
            newDeviceId = DeviceIdFactory.create(context, 1).getDeviceId();
            if (!oldDeviceId.equals(newDeviceId)) {
                PushLogger.forceWarnMessage("deviceType is NA_GDPR and deviceId is need to repair");
                UnregisterInfoStore.getInstance().clearAll();
                new TokenRecoveryProcessor().restoreTokens(context);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
