/*
 * Abstract UsbDeviceDriver base, registered second in UsbDeviceScanner.createRegistry.
 */
package app.usb.driver;

public abstract class AbstractDriverC implements UsbDeviceDriver {
}
