/*
 * Finds the glasses' USB interfaces, gets Android USB permission for them, and opens connections
 * whose file descriptors are passed to native code from the ota-lib library. getInstance builds a
 * single instance. Its constructor starts an "ota" HandlerThread that runs pollDevices, which
 * rescans the device list until the expected set of devices appears and then starts a permission
 * request. A broadcast receiver tracks attach and detach events in static unplugged flags and
 * posts a new poll once every device is back. getFd finds a device with findUsbDevice, opens it
 * for a numbered channel and returns its descriptor, and releaseFd closes that channel. Each
 * permission request stores its device and action, so a main-thread task can repeat the request.
 * Much of the state is static and is shared by the polling thread, the main thread and callers of
 * getFd.
 */
package ai.nreal.glasses.control;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Instances are created only through getInstance, because the constructor is private. The static
 * block loads the native library when the class is first initialized, before any native method can
 * be called.
 */
public class api {
    /**
     * Starts true. findUsbDevice sets it false when it matches the tty pair (1155/22336) and true
     * when it matches the hid pair (1158/22332).
     */
    public static boolean mcuTtyMode = true;
    public static String lastMode = "";
    public static boolean ready;
    public static String glassesVersion;
    public static String label;
    public static String glassesInfo;
    public static boolean glassesReady;

    /**
     * Forwards to native code. The detach handler calls it with false when the mcu disappears
     * while ota.isMcuUpdating is set.
     */
    public void notifyMcu(boolean ready) {
        native_mcu_notify(ready);
    }

    /**
     * Forwards to native code. The detach handler calls it with false when the video device
     * disappears while ota.isOvUpdating is set.
     */
    public void notifyOv580(boolean ready) {
        native_ov580_notify(ready);
    }

    /**
     * The wrappers above ignore the int these native calls return.
     */
    public native int native_ov580_notify(boolean ready);

    public native int native_mcu_notify(boolean b);

    /**
     * Static, so the null check in registerUsbReceiver keeps the process to a single registered
     * receiver.
     */
    private static BroadcastReceiver usbEventReceiver = null;
    static {
        //加载动态库
        System.loadLibrary("ota-lib");
    }
    private  BroadcastReceiver usbReceiver = null;
    /**
     * getFd sets these flags true when hasPermission holds. pollDevices clears them before it
     * starts a permission request, and detach events clear them too. hidReady also serves the tty
     * channel.
     */
    public boolean hidReady=false;
    public boolean audioReady=false;
    public boolean videoReady=false;
    public boolean rgbReady=false;
    /**
     * While this is false, pollDevices does not wait for the rgb device and the attach handler
     * does not need rgb to be present to restart polling.
     */
    private boolean rgbCheckRequired = false;
    /**
     * Each flag is set on a detach event and cleared on an attach event for its device. The detach
     * handler combines them to decide allChipsOut.
     */
    private static boolean videoUnplugged;
    private static boolean audioUnplugged;
    private static boolean mcuUnplugged;
    private static boolean rgbUnplugged;
    private static boolean ccg3Unplugged;
    /**
     * Set once when every tracked device has detached. The attach handler clears it when the
     * devices return and starts a new poll.
     */
    public static boolean allChipsOut;
    /**
     * Holds the last permission request so permissionRetryTask can send it again. An empty action
     * or a null pendingDevice stops the retries.
     */
    public static String pendingPermissionAction = "";
    public static UsbDevice pendingDevice;

    /**
     * Created lazily on the main looper. permissionRetryTask is posted to it, so retries run on
     * the main thread.
     */
    public static Handler mainHandler;
    /**
     * Built once in the constructor. requestUsbPermission posts it eight seconds after each
     * request, and it reposts itself after each retry it sends.
     */
    public static Runnable permissionRetryTask;

    /**
     * This is the loop condition of pollDevices. It starts true, and the attach handler sets it
     * true again before it posts a new poll.
     */
    private static boolean pollingActive = true;
    /**
     * Throttles permissionRetryTask: a retry is sent only when more than 3000 ms have passed since
     * the previous timer retry.
     */
    private static long lastRequestTime = 0;
    private static long currentTime = 0;

    /**
     * findUsbDevice and pollDevices fill these fields, and detach events set them back to null.
     */
    public static UsbDevice videoDevice;
    public static UsbDevice rgbDevice;
    public static UsbDevice audioDevice;
    public static UsbDevice ttyDevice;
    public static UsbDevice hidDevice;
    /**
     * Each getFd channel keeps its own connection. The video device backs three of them: channel 2
     * (video), channel 5 (imu) and channel 6 (config).
     */
    public static UsbDeviceConnection ttyConnection;
    public static UsbDeviceConnection audioConnection;
    public static UsbDeviceConnection rgbConnection;
    public static UsbDeviceConnection hidConnection;
    public static UsbDeviceConnection imuConnection;
    public static UsbDeviceConnection videoConnection;
    public static UsbDeviceConnection configConnection;

    /**
     * Opens the device for channel i and returns its descriptor, or -1 when it can't. Channels are
     * 0 audio, 1 rgb, 2 video, 3 hid, 4 tty, 5 imu and 6 config. Each case clears its device
     * field, rescans with findUsbDevice, marks the channel ready if permission is held, and opens
     * the device. If the open fails or permission is missing, it requests permission and returns
     * -1. Exceptions are logged and also give -1. The method is synchronized, so it holds the lock
     * while findUsbDevice sleeps.
     */
    public  synchronized int getFd(int i){
        int fd=-1;
        try {
            switch (i) {
                case 2:
                    // Clearing the field first means a device left over from an earlier scan is
                    // not reused once it has gone.
                    videoDevice=null;
                    // Passing -1 as the product never matches exactly. findUsbDevice accepts
                    // vendor 1449 with product 1664 or 62848 instead.
                    findUsbDevice(1449, -1);
                    if ((videoDevice != null )&& usbManager.hasPermission(videoDevice)) {
                        videoReady = true;
                    }
                    if ((videoDevice != null) && (videoReady )) {
                        videoConnection =  usbManager.openDevice(videoDevice);
                        if (null != videoConnection) {
                            fd = videoConnection.getFileDescriptor();
                            GlassesLog.debug("Glasses.api","get ov fd "+fd);
                            return fd;
                        }
                        // Reached when the ready flag is set but openDevice returned null, so
                        // permission is requested again.
                        requestUsbPermission(appContext,2);
                    } else {
                        GlassesLog.debug("Glasses.api","no video or no video permission");
                        // Permission is requested only when the device exists. If the device is
                        // absent, the method returns -1 without any request.
                        if (!videoReady && videoDevice!=null) {
                            requestUsbPermission(appContext,2);
                        }
                    }
                    return fd;
                case 3:
                    hidDevice=null;
                    findUsbDevice(1158, 22332);
                    if ((hidDevice != null )&& usbManager.hasPermission(hidDevice)) {
                        hidReady = true;
                    }
                    if ((hidDevice != null) && (hidReady ) ){
                        hidConnection = usbManager.openDevice(hidDevice);
                        if (null != hidConnection) {
                            fd = hidConnection.getFileDescriptor();
                            GlassesLog.debug("Glasses.api","get hid fd "+fd);
                            return fd;
                        }
                        requestUsbPermission(appContext,3);
                    } else {
                        GlassesLog.debug("Glasses.api","no hid or no mcu permission");
                        if (!hidReady && hidDevice!=null) {
                            requestUsbPermission(appContext,3);
                        }
                    }
                    return fd;
                case 1:
                    rgbDevice=null;
                    // Up to three rgb vendor/product pairs are tried in turn, stopping at the
                    // first one found. Each pair that is absent costs up to two seconds of
                    // sleeping in findUsbDevice, so about six seconds when no rgb device is
                    // present.
                    findUsbDevice(2071, 2313);
                    if (rgbDevice==null){
                        findUsbDevice(13080, 2313);
                    }
                    if (rgbDevice==null){
                        findUsbDevice(13080, 2320);
                    }
                    if ((rgbDevice != null )&& usbManager.hasPermission(rgbDevice)) {
                        rgbReady = true;
                    }

                    if ((rgbDevice != null) && (rgbReady ) ) {
                        rgbConnection =  usbManager.openDevice(rgbDevice);
                        if (null != rgbConnection) {
                            fd = rgbConnection.getFileDescriptor();
                            GlassesLog.debug("Glasses.api","get rgb fd "+fd);
                            return fd;
                        }
                        requestUsbPermission(appContext,1);
                    } else {
                        GlassesLog.debug("Glasses.api","no rgb or no rgb permission");
                        if (!rgbReady && rgbDevice!=null) {
                            requestUsbPermission(appContext,1);
                        }
                    }
                    return fd;
                case 0:
                    audioDevice=null;
                    // findUsbDevice accepts any product from vendor 3034, so the 19319 here does
                    // not narrow the match.
                    findUsbDevice(3034, 19319);
                    if ((audioDevice != null )&& usbManager.hasPermission(audioDevice)) {
                        audioReady = true;
                    }
                    if ((audioDevice != null) && (audioReady ) ) {
                        audioConnection = usbManager.openDevice(audioDevice);
                        if (null != audioConnection) {
                            // Success still returns -1. Callers read the connection from
                            // audioConnection instead, as getAudioConnection does.
                            fd = -1;
                            GlassesLog.debug("Glasses.api","get audio connection "+audioConnection.getSerial());
                            return fd;
                        } else{
                            GlassesLog.debug("Glasses.api","get audio connection failed");
                        }
                        requestUsbPermission(appContext,0);
                    } else {
                        GlassesLog.debug("Glasses.api","no audio or no audio permission");
                        if (!audioReady && audioDevice!=null) {
                            requestUsbPermission(appContext,0);
                        }
                    }
                    return fd;
                case 5:
                    // Opens a second connection on the video device, separate from
                    // videoConnection, so each can be released on its own.
                    videoDevice=null;
                    findUsbDevice(1449, -1);
                    if ((videoDevice != null )&& usbManager.hasPermission(videoDevice)) {
                        videoReady = true;
                    }
                    if ((videoDevice != null) && (videoReady)) {
                        imuConnection =  usbManager.openDevice(videoDevice);
                        if (null != imuConnection) {
                            fd = imuConnection.getFileDescriptor();
                            GlassesLog.debug("Glasses.api","get imu fd "+fd);
                            return fd;
                        }
                        // Permission is requested as type 2, because the imu channel uses the
                        // video device and requestUsbPermission has no type 5.
                        requestUsbPermission(appContext,2);
                    } else {
                        GlassesLog.debug("Glasses.api","no imu or no imu permission");
                        if (!videoReady && videoDevice!=null) {
                            requestUsbPermission(appContext,2);
                        }
                    }
                    return fd;
                case 4:
                    ttyDevice=null;
                    findUsbDevice(1155, 22336);
                    if ((ttyDevice != null )&& usbManager.hasPermission(ttyDevice)) {
                        // The tty device reuses hidReady, so a permission grant seen for either
                        // mcu form marks both channels ready.
                        hidReady = true;
                    }
                    if ((ttyDevice != null) && (hidReady) ) {
                        ttyConnection = usbManager.openDevice(ttyDevice);
                        if (null != ttyConnection) {
                            // the tty connection is kept open but no descriptor is handed out
                            fd = -1;
                            GlassesLog.debug("Glasses.api","get tty fd ");
                            return fd;
                        }
                        requestUsbPermission(appContext,4);
                    } else {
                        GlassesLog.debug("Glasses.api","no tty or no mcu permission");
                        if (!hidReady && ttyDevice!=null) {
                            requestUsbPermission(appContext,4);
                        }
                    }
                    return fd;
                case 6:
                    // Opens a third connection on the video device, stored in configConnection,
                    // and requests type 2 permission when needed.
                    videoDevice=null;
                    findUsbDevice(1449, -1);
                    if ((videoDevice != null )&& usbManager.hasPermission(videoDevice)) {
                        videoReady = true;
                    }
                    if ((videoDevice != null) && (videoReady)) {
                        configConnection =  usbManager.openDevice(videoDevice);
                        if (null != configConnection) {
                            fd = configConnection.getFileDescriptor();
                            GlassesLog.debug("Glasses.api","get config fd "+fd);
                            return fd;
                        }
                        requestUsbPermission(appContext,2);
                    } else {
                        GlassesLog.debug("Glasses.api","no video or no video permission");
                        if (!videoReady && videoDevice!=null) {
                            requestUsbPermission(appContext,2);
                        }
                    }
                    return fd;
                // Any other channel number returns -1 without scanning.
                default:
                    return fd;
            }
        }catch(Exception e){
            GlassesLog.debug("Glasses.api", "getFd: "+e.getMessage());
        }
        return fd;
    }

    /**
     * Scans up to three times, one second apart, and stores the first matching device in the field
     * for its type. It returns whether a known type was found. A device matches when its vendor
     * and product equal vid and pid exactly, or when it has vendor 1449 with product 1664 or
     * 62848, or when vid is 3034 and its vendor matches (any product). Example:
     * findUsbDevice(1449, -1) with a device of product 62848 matches through the second rule and
     * sets videoDevice.
     */
    public boolean findUsbDevice(int vid,int pid){
        boolean found=false;
        int retry=0;
        GlassesLog.debug("Glasses.api","== find usb device --");
        for(;;) {
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            GlassesLog.info("Glasses.api","Find "+usbDevices.size()+" devices");
            Iterator<UsbDevice> iterator = usbDevices.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                GlassesLog.info("Glasses.api",device.getDeviceName());
                GlassesLog.info("Glasses.api",String.format("find 0x%X 0x%X", device.getVendorId(), device.getProductId()));
                if ((device.getVendorId() == vid && device.getProductId() == pid) || (device.getVendorId() == vid &&
                        ((vid == 1449 && ((device.getProductId() == 1664)||(device.getProductId() == 62848))) || vid == 3034))){
                    GlassesLog.debug("Glasses.api","found the device");
                    // The branches pick the field from the requested vid and pid, not from the
                    // device, except the video branch, which checks the device's product.
                    if(vid == 3034) {
                        audioDevice = device;
                        found=true;
                    }else if ((vid==1155)&&(pid==22336)){
                        mcuTtyMode = false;
                        ttyDevice = device;
                        found = true;
                    }else if ((vid==1158)&&(pid==22332)){
                        mcuTtyMode =true;
                        hidDevice = device;
                        found = true;
                    }else if (((vid==2071)&&(pid==2313)) ||
                            ((vid==13080)&&((pid==2313)||(pid==2320)))) {
                        rgbDevice = device;
                        found = true;
                    }else if ((vid==1449)&&((device.getProductId() == 1664)||(device.getProductId() == 62848))){
                        videoDevice = device;
                        found = true;
                    }else if ((vid==1204)&&(pid==12576)) {
                        // This pair counts as found, but no field stores the device.
                        found = true;
                    }
                    // stop at the first matching device
                    break;
                }
            }
            // Example: the first scan sets retry to 1 and sleeps, the second sets it to 2 and
            // sleeps, and the third makes it 3, which exceeds 2 and ends the loop. So there are at
            // most three scans and two seconds of sleeping.
            if ((++retry>2) || found) {
                break;
            }
            // SystemClock.sleep blocks the calling thread. From getFd, that is the thread holding
            // the instance lock.
            SystemClock.sleep(1000);
            if (found) {
                break;
            }
        }
        GlassesLog.debug("Glasses.api","-- find usb device ==");
        return found;
    }


    /**
     * Maps type to a device and an action string, using the same numbers as getFd. Types 5, 6 and
     * unknown values fall back to the video device. It records the request as pending, asks
     * UsbManager for permission with a broadcast PendingIntent aimed at the permission class, and
     * schedules permissionRetryTask eight seconds later. When the device is null it only logs, and
     * no retry is scheduled.
     */
    public void requestUsbPermission(Context context,int type) {
        GlassesLog.debug("Glasses.api", "request_permission ->");
        PendingIntent pendingIntent;
        UsbDevice dev;
        String pendingAction;
        switch (type) {
            case 2:
                dev = videoDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_OV580";
                break;
            case 4:
                dev = ttyDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_TTY";
                break;
            case 3:
                dev = hidDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_HID";
                break;
            case 0:
                dev = audioDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO";
                break;
            case 1:
                dev = rgbDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_RGB";
                break;
            default:
                dev = videoDevice;
                pendingAction = "ai.nreal.glasses.control.Sdk.GRANT_USB_OV580";
                break;
        }

        // The pending fields are overwritten even when dev is null. A null pendingDevice stops any
        // queued permissionRetryTask from sending the request again.
        pendingPermissionAction = pendingAction;
        pendingDevice = dev;
        if (dev != null) {
            // Request code 0 is shared, but PendingIntent identity includes the action, so each
            // device type gets its own intent. FLAG_MUTABLE lets the system add the device and
            // grant extras when it fires the broadcast.
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent().setClass(context, permission.class).setAction(pendingPermissionAction), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(dev, pendingIntent);

            if (mainHandler==null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            // Each request queues another delayed run. Runs that follow within 3000 ms of a timer
            // retry do nothing, because of the check in the task.
            mainHandler.postDelayed(permissionRetryTask, 1000 * 8);
        }else{
            GlassesLog.debug("Glasses.api","dev is null");
        }
    }

    /**
     * Closes and clears the connection for channel i, using the same numbers as getFd. Unknown
     * numbers are ignored. The descriptor getFd returned belongs to the connection, so native
     * users must be finished with it first. The method is synchronized with getFd, so a release
     * can't interleave with an open.
     */
    public synchronized void releaseFd(int i){
        try {
            switch (i) {
                case 2:
                    if (videoConnection != null) {
                        GlassesLog.debug("Glasses.api","close video connection");
                        videoConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release ov fd ");
                    videoConnection = null;
                    break;
                case 3:
                    if (hidConnection != null) {
                        GlassesLog.debug("Glasses.api","close hid connection");
                        hidConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release hid fd ");
                    hidConnection = null;
                    break;
                case 1:
                    if (rgbConnection != null) {
                        GlassesLog.debug("Glasses.api","close rgb connection");
                        rgbConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release rgb fd ");
                    rgbConnection = null;
                    break;
                case 0:
                    GlassesLog.debug("Glasses.api", "release audio fd ");
                    // the audio connection is dropped without being closed
                    GlassesLog.debug("Glasses.api","close audio connection");
                    audioConnection = null;
                    break;
                case 4:
                    if (ttyConnection != null) {
                        GlassesLog.debug("Glasses.api","close tty connection");
                        ttyConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release tty fd ");
                    ttyConnection = null;
                    break;
                case 5:
                    if (imuConnection != null) {
                        GlassesLog.debug("Glasses.api","close imu connection");
                        imuConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release imu fd ");
                    imuConnection = null;
                    break;
                case 6:
                    if (configConnection != null) {
                        GlassesLog.debug("Glasses.api","close glasses config connection");
                        configConnection.close();
                    }
                    GlassesLog.debug("Glasses.api", "release config fd ");
                    configConnection = null;
                    break;
            }
        }catch (Exception e) {
            GlassesLog.debug("Glasses.api", "freeFd: "+e.getMessage());
        }
    }

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile  api instance = null;
    /**
     * Set in the constructor and refreshed on every pass of pollDevices. getFd and the permission
     * code read it without a null check.
     */
    public static UsbManager usbManager;
    public static DisplayManager displayManager;
    /**
     * The context from the first getInstance call. Later contexts are ignored. It is used for
     * permission intents and, through its application context, for the receiver.
     */
    private static Context appContext;
    /**
     * Runs pollDevices off the main thread, because the polling loop sleeps between scans.
     */
    private HandlerThread otaThread;
    public Handler otaHandler;

    /**
     * Double-checked lazy creation. cb only causes a log line, and context matters only on the
     * first call, when the constructor starts polling.
     */
    public static api getInstance(Context context,ControlMarker cb) {
        if(cb!=null) {
            GlassesLog.debug("Glasses.api","set cb Control-2022-08-29_12-00 evapro_1.93");
        }
        if(instance == null) {
            synchronized (api.class) {
                if(instance == null) {
                    instance =  new api(context);
                }
            }
        }
        return instance;
    }
    /**
     * Rescans once a second until the video, audio and mcu (hid or tty) devices are all present,
     * and rgb too when required. It then clears the ready flags and requests permission. If only
     * some devices are present, each pass counts toward retry. Example: with retry 10, the pass
     * that makes loopCount 11 gives up, after about 11 seconds. Passes where no device matches are
     * not counted, so polling continues. An empty device list ends the method at once.
     */
    public void pollDevices(Context context,int retry) {
        int loopCount=0;
        while (pollingActive) {
            // The service is fetched again on each pass and replaces the static usbManager.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            GlassesLog.info("Glasses.api","Got " + usbDevices.size() + " devices ,size 0 call disconnect");

            // Returning here ends polling. A later attach event that satisfies the restart
            // condition posts a new poll.
            if (usbDevices.size()==0) {
                return;
            }
            Iterator<UsbDevice> iterator = usbDevices.values().iterator();
            boolean audioPlugged = false;
            boolean videoPlugged = false;
            boolean mcuPlugged = false;
            boolean rgbPlugged = false;
            // The fields are cleared before each scan, so afterwards they hold only devices
            // present in that scan.
            videoDevice=null;
            audioDevice=null;
            rgbDevice=null;
            hidDevice=null;
            ttyDevice=null;
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                GlassesLog.info("Glasses.api",device.getDeviceName());
                GlassesLog.info("Glasses.api",String.format("polling 0x%X 0x%X", device.getVendorId(), device.getProductId()));
                if ((device.getVendorId() == 1449) && ((device.getProductId() == 1664)||(device.getProductId() == 62848))) {
                    GlassesLog.debug("Glasses.api", "found OV device");
                    videoDevice = device;
                    videoPlugged=true;
                }else if (device.getVendorId() == 3034) {
                    GlassesLog.debug("Glasses.api", "found AUDIO device");
                    audioDevice = device;
                    audioPlugged=true;
                }else if (((device.getVendorId() == 2071) && (device.getProductId() == 2313)) ||
                        ((device.getVendorId() == 13080) && ((device.getProductId() == 2313)||
                        (device.getProductId() == 2320)))) {
                    GlassesLog.debug("Glasses.api", "found RGB device");
                    rgbDevice = device;
                    rgbPlugged=true;
                }else if ((device.getVendorId() == 1158) && (device.getProductId() == 22332)) {
                    GlassesLog.debug("Glasses.api", "found LIGHT HID device");
                    hidDevice = device;
                    mcuPlugged=true;
                }else if ((device.getVendorId() == 1155) && (device.getProductId() == 22336)) {
                    GlassesLog.debug("Glasses.api", "found LIGHT TTY device");
                    ttyDevice = device;
                    mcuPlugged=true;
                }
            }
            GlassesLog.debug("Glasses.api","rgb check is "+rgbCheckRequired);
            // rgb counts as missing only when rgbCheckRequired is set. Because of
            // short-circuiting, loopCount advances only when at least one device is plugged in.
            if (!mcuPlugged || !videoPlugged || !audioPlugged || (!rgbPlugged && rgbCheckRequired)) {
                SystemClock.sleep(1000);
                if ((mcuPlugged || videoPlugged || rgbPlugged || audioPlugged) &&  (++loopCount>retry)){
                    // retries used up while only some devices are present
                    if (mcuPlugged && videoPlugged && audioPlugged){
                        GlassesLog.debug("Glasses.api","Glasses insert ok");
                        //so set them all false
                        hidReady=false;
                        audioReady=false;
                        videoReady=false;
                        rgbReady=false;
                        if (audioPlugged) {
                            GlassesLog.debug("Glasses.api", "AAA to request audio permission");
                            requestUsbPermission(context,0);
                        } else {
                            GlassesLog.debug("Glasses.api", "BBB to request ov permission");
                            requestUsbPermission(context, 2);
                        }
                        return;
                    } else{
                        // A non-null ttyDevice here means the mcu enumerated with the tty pair.
                        // Requesting type 4 lets channel 4 be opened later.
                        if (mcuPlugged && (ttyDevice!=null)){
                            GlassesLog.debug("Glasses.api","Glasses is tty mode, need ota, timeout");
                            hidReady=false;
                            requestUsbPermission(context,4);
                            return;
                        }
                        GlassesLog.info("Glasses.api","Glasses is not plugged properly, please reinsert ");
                    }
                    // Breaking out of the while loop stops polling until the attach handler posts
                    // a new poll.
                    break;
                }
            }else {
                GlassesLog.debug("Glasses.api","Glasses insert ok");
                //so set them all false
                hidReady=false;
                audioReady=false;
                videoReady=false;
                rgbReady=false;
                // Type 0 requests permission for the audio device found in this scan.
                if (audioPlugged) {
                    GlassesLog.debug("Glasses.api","AA to request audio permission");
                    // requestUsbPermission would also create the handler, so creating it here only
                    // makes sure it exists before the call.
                    if (mainHandler==null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }
                    requestUsbPermission(context,0);
                } else{
                    GlassesLog.debug("Glasses.api","BB to request ov permission");
                    requestUsbPermission(context,2);
                }
                return;
            }
        }
    }

    /**
     * Order matters here. Services are fetched before the poll is posted, because pollDevices and
     * getFd depend on usbManager. The receiver is registered after otaHandler exists, so attach
     * events can post new polls to it.
     */
    private api(Context context) {
        appContext=context;
        GlassesLog.debug("Glasses.api", "1new api");

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        //pollDevices async
        if (otaThread==null) {
            otaThread = new HandlerThread("ota");
        }
        if (! otaThread.isAlive()) {
            otaThread.start();
        }
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // handler is always bound to a live looper.
        otaHandler = new Handler(otaThread.getLooper());
        otaHandler.post(()-> {
            pollDevices(appContext,10);
        });
        registerUsbReceiver();

        if (permissionRetryTask==null) {
            // Sends the pending request again if more than 3000 ms have passed since the last
            // timer retry, then reposts itself eight seconds later. It keeps going until
            // pendingDevice is null or the action is empty. Example: two requests one second apart
            // queue runs at +8000 and +9000. The first retries and stamps +8000. The second sees a
            // gap of 1000 ms, does nothing and does not repost, so only one retry chain remains.
            permissionRetryTask = new Runnable() {
                @Override
                public void run() {
                    currentTime = System.currentTimeMillis();
                    GlassesLog.debug("Glasses.api","ts1 - ts2 "+(currentTime - lastRequestTime));
                    if (pendingDevice != null && !pendingPermissionAction.equals("")) {
                        if (currentTime - lastRequestTime > 3000) {
                            lastRequestTime = currentTime;
                            GlassesLog.debug("Glasses.api","request by timer, request usb permission again");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0,
                                    new Intent().setClass(appContext, permission.class).setAction(pendingPermissionAction), PendingIntent.FLAG_MUTABLE);
                            usbManager.requestPermission(pendingDevice, pendingIntent);

                            if (mainHandler==null) {
                                mainHandler = new Handler(Looper.getMainLooper());
                            }
                            mainHandler.postDelayed(permissionRetryTask, 1000 * 8);
                        }
                    }
                }
            };
        }
    }

    /**
     * Registers, once per process, a receiver for attach and detach events. It is registered on
     * the application context and without a Handler, so onReceive runs on the main thread,
     * concurrently with polling on the ota thread.
     */
    private void registerUsbReceiver() {
        if (usbEventReceiver == null) {
            usbEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // On video detach, the device and its ready flag are cleared. If a video
                        // update is running, native code is told the device is gone.
                        if (usbDevice.getVendorId() == 1449 && (usbDevice.getProductId() == 1664|| (usbDevice.getProductId() == 62848))) {
                            GlassesLog.debug("Glasses.api", "video plug out");
                            Log.w("Glasses.api", "video plug out");
                            videoDevice=null;
                            videoUnplugged=true;
                            videoReady=false;
                            if (ota.isOvUpdating==true) {
                                GlassesLog.debug("Glasses.api", "ov plug out");
                                notifyOv580(false);
                            }
                        }
                        // Any product from vendor 3034 counts as the audio device. Its connection
                        // reference is dropped along with the device.
                        if (usbDevice.getVendorId() == 3034) {
                            GlassesLog.debug("Glasses.api", "audio plug out");
                            Log.w("Glasses.api", "audio plug out");
                            audioDevice=null;
                            audioConnection=null;
                            audioUnplugged=true;
                            audioReady=false;
                        }
                        if ((usbDevice.getVendorId() == 2071 &&
                                usbDevice.getProductId() == 2313)||
                                ((usbDevice.getVendorId() == 13080) &&
                                ((usbDevice.getProductId() == 2313) ||
                                        (usbDevice.getProductId() == 2320)))) {
                            GlassesLog.debug("Glasses.api", "rgb plug out");
                            Log.w("Glasses.api", "rgb plug out");
                            rgbUnplugged=true;
                            rgbDevice=null;
                            rgbReady=false;
                        }
                        // This pair is tracked only to decide when every device is out during an
                        // update. It has no device field.
                        if (usbDevice.getVendorId() == 1204 &&
                                usbDevice.getProductId() == 12576) {
                            GlassesLog.debug("Glasses.api", "ccg3 plug out");
                            Log.w("Glasses.api", "ccg3 plug out");
                            ccg3Unplugged = true;
                        }
                        // Either mcu form (hid or tty) clears both mcu device fields and hidReady.
                        if ((usbDevice.getVendorId() == 1158 && usbDevice.getProductId() == 22332)||
                                (usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22336)) {
                            GlassesLog.debug("Glasses.api", "mcu plug out");
                            Log.w("Glasses.api", "mcu plug out");
                            hidDevice=null;
                            ttyDevice=null;
                            mcuUnplugged=true;
                            hidReady=false;
                            if (ota.isMcuUpdating==true) {
                                notifyMcu(false);
                            }
                        }
                        // rgb counts as out when it detached or was never found. !allChipsOut
                        // makes this fire once per unplug cycle. Example: video, audio and mcu
                        // detach, no rgb was ever seen, and no update is running, so the last
                        // detach sets allChipsOut.
                        if (videoUnplugged &&
                                audioUnplugged &&
                                mcuUnplugged &&
                                (rgbUnplugged || rgbDevice == null) &&
                                // 如果mcu或ov正在ota,需要等到ccg3下线才算三件套全下线
                                ((!ota.isMcuUpdating && !ota.isOvUpdating) || ccg3Unplugged) &&
                                !allChipsOut) {
                            allChipsOut = true;
                            GlassesLog.debug("Glasses.api","All chips out");
                            Log.w("Glasses.api","All chips out");
                            Log.w("Glasses", "Glasses plug out");
                            Log.w("Glasses", "nr service released");
                            Log.w("Glasses.api","All resource released");
                        }
                    }
                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (usbDevice.getVendorId() == 1449 && (usbDevice.getProductId() == 1664|| usbDevice.getProductId() == 62848)) {
                            GlassesLog.debug("Glasses.api", "video plug in");
                            Log.w("Glasses.api", "video plug in");
                            videoUnplugged=false;
                            // During a video update, the device is found again and permission
                            // requested at once, without waiting for a poll.
                            if (ota.isOvUpdating == true) {
                                findUsbDevice(1449, -1);
                                GlassesLog.debug("Glasses.api","ov plug in, ota mode");
                                requestUsbPermission(context,2);
                            }
                        }
                        if (usbDevice.getVendorId() == 1204 &&
                                usbDevice.getProductId() == 12576) {
                            GlassesLog.debug("Glasses.api", "ccg3 plug in");
                            Log.w("Glasses.api", "ccg3 plug in");
                            ccg3Unplugged=false;
                        }
                        if (usbDevice.getVendorId() == 3034) {
                            GlassesLog.debug("Glasses.api", "audio plug in");
                            Log.w("Glasses.api", "audio plug in");
                            audioUnplugged=false;
                            // During an audio update, the audio device is found again and
                            // permission is requested straight away.
                            if (ota.isAudioUpdating == true) {
                                GlassesLog.debug("Glasses.api","audio plug in, ota mode");
                                findUsbDevice(3034, 19319);
                                requestUsbPermission(context,0);
                            }
                        }
                        if ((usbDevice.getVendorId() == 2071 &&
                                usbDevice.getProductId() == 2313) ||
                                ((usbDevice.getVendorId() == 13080) &&
                                ((usbDevice.getProductId() == 2313) ||
                                        (usbDevice.getProductId() == 2320)))) {
                            GlassesLog.debug("Glasses.api", "rgb plug in");
                            Log.w("Glasses.api", "rgb plug in");
                            rgbUnplugged=false;
                        }
                        // During an mcu update, re-attaching the hid form gets type 3 permission
                        // and the tty form below gets type 4, matching the form that enumerated.
                        if (usbDevice.getVendorId() == 1158 && usbDevice.getProductId() == 22332) {
                            GlassesLog.debug("Glasses.api", "mcu hid plug in");
                            Log.w("Glasses.api", "mcu hid plug in");
                            mcuUnplugged=false;
                            if (ota.isMcuUpdating == true) {
                                GlassesLog.debug("Glasses.api","mcu hid plug in, ota mode");
                                findUsbDevice(1158, 22332);
                                requestUsbPermission(context,3);
                            }
                        }
                        if (usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22336) {
                            GlassesLog.debug("Glasses.api", "mcu tty plug in");
                            Log.w("Glasses.api", "mcu tty plug in");
                            mcuUnplugged=false;
                            if (ota.isMcuUpdating == true) {
                                GlassesLog.debug("Glasses.api","mcu tty plug in, ota mode");
                                findUsbDevice(1155, 22336);
                                requestUsbPermission(context,4);
                            }
                        }
                        // && binds tighter than ||, so this is (all devices back and allChipsOut
                        // set) or polling inactive. Example: after a full unplug, the last of
                        // video, audio and mcu to attach meets the condition. It clears
                        // allChipsOut, resets permission.flag and posts a fresh pollDevices with
                        // 10 retries.
                        if (!videoUnplugged && !audioUnplugged && !mcuUnplugged && (!rgbUnplugged|| !rgbCheckRequired) && allChipsOut
                                || !pollingActive){
                            allChipsOut=false;
                            permission.flag=false;
                            pollingActive = true;
                            Log.w("Glasses.api","Light plug in");
                            GlassesLog.debug("Glasses.api","Light plugg in");
                            if (otaHandler != null) {
                                otaHandler.post(() -> {
                                    pollDevices(appContext,10);
                                });
                            }else {
                                GlassesLog.debug("Glasses.api","ota handler is null");
                            }
                        }
                    }
                }
            };
            IntentFilter usbDevFilter = new IntentFilter();
            usbDevFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usbDevFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            // The receiver is registered on the application context, so the registration does not
            // depend on whichever context was passed to getInstance.
            appContext.getApplicationContext().registerReceiver(usbEventReceiver, usbDevFilter);
        }
    }

    public void release() {
    }

    /**
     * Runs channel 0 of getFd, which rescans, may request permission and opens a new connection.
     * It then returns whatever audioConnection holds, which is null if no connection was opened
     * before or a detach cleared it.
     */
    public UsbDeviceConnection getAudioConnection(){
        getFd(0);
        return audioConnection;
    }

    /**
     * Returns the device from the latest scan or poll, or null after an audio detach.
     */
    public UsbDevice getAudioDevice() {
        return audioDevice;
    }
}
