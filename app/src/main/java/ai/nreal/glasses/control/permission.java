/*
 * Handles the USB permission result broadcasts for the glasses' interfaces, mapping each grant
 * action to an interface type and recording the grant as a readiness flag on the shared api
 * instance. After a grant it asks for the next device still missing, in the fixed order video,
 * rgb, tty, hid, audio, so permission dialogs are chained one broadcast at a time. While ota
 * reports an MCU or OV update, the first matching grant instead notifies the native side and
 * returns early. When nothing remains to request, a final check picks the MCU mode, guarded by the
 * static flag.
 */
package ai.nreal.glasses.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class permission extends BroadcastReceiver {
    /**
     * Reassigned from api.getInstance on every broadcast; all readiness flags and device fields
     * read below live on it.
     */
    public static api api;
    /**
     * Static, so it outlives receiver instances; once set, later broadcasts that reach the final
     * branch return without repeating the check.
     */
    public static boolean flag;
    /**
     * Only read in this class; while false, the rgb clause of the final check holds without any
     * rgb grant.
     */
    boolean rgbRequested = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Stays null for an action not listed below, so the logs then print "null" as the
            // type.
            String type = null;
            api = api.getInstance(context, null);
            if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_TTY")) {
                type = "tty";
            } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO")) {
                type = "audio";
            } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_OV580")) {
                type = "video";
            } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_HID")) {
                type = "hid";
            } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_RGB")) {
                type = "rgb";
            }
            // A missing extra counts as denied and takes the branch that stores the action in
            // api.label.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                GlassesLog.debug("Glasses.permission", "USB  " + type + " permission granted");
                api.pendingPermissionAction = "";
                api.pendingDevice = null;

                if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_TTY")) {
                    // The !hidReady guard makes only the first tty grant during an MCU update
                    // select tty mode (setUsbMode(false)) and skip the request chain; a repeat
                    // grant falls through.
                    if (ota.isMcuUpdating && !api.hidReady) {
                        GlassesLog.debug("Glasses.permission", "notify mcu tty");
                        api.hidReady = true;
                        ota.getInstance(context).setUsbMode(false);
                        api.native_mcu_notify(true);
                        return;
                    }
                    api.hidReady = true;
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO")) {
                    // Unlike the MCU and OV cases, an audio grant during an update does not
                    // return, so the request chain still runs.
                    if (ota.isAudioUpdating) {
                        GlassesLog.debug("Glasses.permission", "notify audio");
                        api.audioReady = true;
                        ota.getInstance(context).notifyWaiter();
                    }
                    api.audioReady = true;
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_OV580")) {
                    if (ota.isOvUpdating && !api.videoReady) {
                        api.videoReady = true;
                        ota.getInstance(context).notifyWaiter();
                        GlassesLog.debug("Glasses.permission", "notify ov");
                        api.native_ov580_notify(true);
                        return;
                    }
                    api.videoReady = true;
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_HID")) {
                    // Same pattern as tty, but selects setUsbMode(true); whichever of tty or hid
                    // is granted first wins because both set hidReady.
                    if (ota.isMcuUpdating && !api.hidReady) {
                        api.hidReady = true;
                        ota.getInstance(context).setUsbMode(true);
                        api.native_mcu_notify(true);
                        GlassesLog.debug("Glasses.permission", "notify mcu done");
                        return;
                    }
                    api.hidReady = true;
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_RGB")) {
                    api.rgbReady = true;
                }

                GlassesLog.debug("Glasses.permission", "permission -- mcu: " + ota.isMcuUpdating + ", ov: " + ota.isOvUpdating + ", flag: " + flag + ", isOtaing: " + ota.isUpgrading);
                // The int codes pair with the logged names: 2 ov, 1 rgb, 4 tty, 3 hid, 0 audio.
                // Example: video and audio present, video just granted: video skipped, rgb, tty
                // and hid devices null, so audio is requested with 0.
                if (!api.videoReady && api.videoDevice != null) {
                    GlassesLog.debug("Glasses.permission", "request ov permission======");
                    api.requestUsbPermission(context, 2);
                } else if (!api.rgbReady && api.rgbDevice != null) {
                    GlassesLog.debug("Glasses.permission", "request rgb permission======");
                    api.requestUsbPermission(context, 1);
                } else if (!api.hidReady && api.ttyDevice != null) {
                    GlassesLog.debug("Glasses.permission", "request tty permission======");
                    api.requestUsbPermission(context, 4);
                } else if (!api.hidReady && api.hidDevice != null) {
                    GlassesLog.debug("Glasses.permission", "request hid permission======");
                    api.requestUsbPermission(context, 3);
                } else if (!api.audioReady && api.audioDevice != null) {
                    GlassesLog.debug("Glasses.permission", "request audio permission======");
                    api.requestUsbPermission(context, 0);
                } else {
                    // During an MCU or OV update the final check is skipped and flag is left
                    // unchanged.
                    if (ota.isMcuUpdating || ota.isOvUpdating) {
                        return;
                    }
                    if (flag) {
                        return;
                    }
                    flag = true;
                    // Every present interface is granted, or the MCU is reachable over tty
                    if ((api.videoReady && api.videoDevice != null &&
                            api.audioReady && api.audioDevice != null &&
                            api.hidReady && api.hidDevice != null &&
                            (api.rgbDevice != null && api.rgbReady && rgbRequested || !rgbRequested))
                            || (api.hidReady && api.ttyDevice != null)) {
                        // The tty condition is tested first, so when both halves of the check
                        // above hold, mcuTtyMode ends up false.
                        if (api.hidReady && api.ttyDevice != null) {
                            api.mcuTtyMode = false;
                        } else {
                            api.mcuTtyMode = true;
                        }
                        GlassesLog.debug("Glasses.permission", "got all permission, to open fd");
                        Log.w("Light", "Glasses plug in app exit = " + api.allChipsOut);
                    }
                }
            } else {
                Log.d("Glasses.permission", "USB  " + type + " permission denied, notify APP");
                // The denied action string is left in api.label for the app to read.
                api.label = action;
            }

        } catch (Exception e) {
            // Any exception, including a null action reaching equals, is logged here and the
            // broadcast is dropped.
            GlassesLog.debug("Glasses.permission", "onReceive: " + e.getMessage());
        }
    }
}
