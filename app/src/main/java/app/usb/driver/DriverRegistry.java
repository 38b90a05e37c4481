/*
 * Keeps driver classes in registration order and finds one for a vendor and product id by reading
 * each class's static id fields through reflection.
 */
package app.usb.driver;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver classes that UsbDeviceScanner may use, in the order registered. A driver class names
 * its devices with public static int VENDOR_ID and PRODUCT_ID fields; one without them matches no
 * device.
 */
public class DriverRegistry {
    private final List<Class<?>> mDrivers = new ArrayList<>();

    public void register(Class<?> driverClass) {
        mDrivers.add(driverClass);
    }

    /**
     * The first registered class whose two ids both match wins, so an earlier class with the same
     * ids shadows later ones. Returns null when no class matches.
     */
    public Class<?> findDriverClass(int vid, int pid) {
        for (Class<?> driverClass : mDrivers) {
            try {
                if (driverClass.getField("VENDOR_ID").getInt(null) == vid
                        && driverClass.getField("PRODUCT_ID").getInt(null) == pid) {
                    return driverClass;
                }
            } catch (ReflectiveOperationException e) {
                // names no device
            }
        }
        return null;
    }
}
