/*
 * Abstract UsbDeviceDriver base, registered fourth in UsbDeviceScanner.createRegistry.
 */
package app.usb.driver;

public abstract class AbstractDriverF implements UsbDeviceDriver {
}
