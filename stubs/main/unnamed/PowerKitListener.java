/*
 * Stand-in for the device firmware's PowerKit connection callback (the PowerGenie system app tells
 * its clients when its service is bound or lost). PowerKitManager implements it; PowerKitProxy
 * calls it.
 */
package unnamed;

public interface PowerKitListener {
    void onConnected();

    void onDisconnected();
}
