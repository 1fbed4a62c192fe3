package unnamed;

/**
 * The kind of device for the token server's segmentation, from the build's characteristics
 * ("phone", "tablet", ...; "default" when the build sets none).
 */
public abstract class PhoneTypeHelper {
    public static String getPhoneType() {
        return SystemPropertyUtils.getString("ro.build.characteristics", "default");
    }
}
