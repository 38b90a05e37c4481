/*
 * Abstract UsbDeviceDriver base, registered third in UsbDeviceScanner.createRegistry.
 */
package app.usb.driver;

public abstract class AbstractDriverD implements UsbDeviceDriver {
}
