/*
 * Abstract UsbDeviceDriver base, registered first in UsbDeviceScanner.createRegistry.
 */
package app.usb.driver;

public abstract class AbstractDriverA implements UsbDeviceDriver {
}
