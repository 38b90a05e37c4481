package app.usb.driver;

/**
 * A driver for one kind of USB device; UsbDeviceScanner builds one for each matching device.
 */
public interface UsbDeviceDriver {
}
