package unnamed;

/**
 * Delivery results of upstream messages with a receipt. Nothing in the program reads them back,
 * so they are only logged.
 */
public final class DeliveryStatusStore {
    private DeliveryStatusStore() {
    }

    /**
     * errno 0: the app was told of the delivery; 1: it could not be told.
     */
    public static void updateDelivery(String pkgName, String msgId, String transactionId, byte errno) {
        PushLogger.forceInfoMessage("delivery status, pkgName: " + pkgName + ", msgId: " + msgId + ", errno: " + errno);
    }
}
