/*
 * Abstract UsbDeviceDriver base, registered last in UsbDeviceScanner.createRegistry.
 */
package app.usb.driver;

public abstract class AbstractDriverB implements UsbDeviceDriver {
}
