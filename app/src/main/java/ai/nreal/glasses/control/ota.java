/*
 * Stages firmware for three glasses components (the ov580 under files/o, the MCU under files/s,
 * the audio chip under files/a) and then flashes them one after another, reporting through a
 * shared OtaCallback. The constructor copies the bundled assets into those folders, and prepareOta
 * can replace them from an OTA package before it posts runOta to deviceApi.otaHandler. runOta runs
 * upgradeOv, then upgradeMcu, then up to four upgradeAudio attempts. upgradeAudio depends on the
 * mcuVersion that upgradeMcu has just stored, so that order is required. The static version fields
 * written by each stage are joined by updateGlassesVersion and written back to the glasses, and
 * waitLock lets notifyWaiter end the 15 s waits early.
 */
package ai.nreal.glasses.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aarlibr.aarlib.RtsVendorReq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton holding nearly all of its state in static fields, so whatever the last call stored is
 * what every later stage reads.
 */
public class ota implements OtaOperations{
    /**
     * Built on the first getInstance call and returned unchanged afterwards; the Context given on
     * later calls is ignored.
     */
    private static ota instance;

    /**
     * Static, though setCallback writes it through this, so the most recent callback receives all
     * reports; every notification checks it for null first.
     */
    private static OtaCallback callback;

    /**
     * Fetched again with glasses.getInstance just before each use, so the value left here by an
     * earlier method is not relied on.
     */
    private static glasses glassesConfig;
    private static Context appContext;
    /**
     * Set to true once runOta has an ov fd and back to false when the run ends, on both the
     * failure and success paths after the audio loop.
     */
    public static boolean isUpgrading = false;

    /**
     * Passed unchanged to RsAudio_FwDl as its progress handler; this class never assigns it.
     */
    public static Handler progressHandler;

    /**
     * Monitor for the 15 s waits in upgradeOv's retry loop and in runOta's USB permission wait;
     * notifyWaiter wakes one waiter early.
     */
    private final static Object waitLock = new Object();
    private static api deviceApi;

    /**
     * Markers matched with contains() against audio firmware file names and the reported device
     * version in upgradeAudio; realtekVersionMarker only triggers swapping the device version for
     * a fixed dolly-suffixed name.
     */
    private static String dollySuffix = "-0000.";
    private static String realtekVersionMarker = "-0004.";
    private static String ellaSuffixMcu = "-0001.";
    private static String ellaSuffixOv = "-0002.";
    private static String ellaSuffixAudio = "-0003.";
    private static String nativeSuffix = "-0005.";
    /**
     * Chooses which ella suffix upgradeAudio looks for: 1 the mcu suffix, 2 the ov suffix (or the
     * native suffix on native glasses), 3 the audio suffix; startOta always passes 2.
     */
    private static int otaMode = 2;
    /**
     * These three versions are read back by updateGlassesVersion to build the combined glasses
     * version string.
     */
    private static String ovVersion;
    private static String audioVersion;
    // mcu current version for cur fw
    private static String mcuVersion;

    private int otaState = 0;
    /**
     * Reset to true at the start of runOta and ANDed with each stage's outcome, then handed to
     * onOtaFinished.
     */
    boolean allSucceeded;

    /**
     * Built by updateGlassesVersion and copied into api.glassesVersion.
     */
    private String glassesVersion;
    /**
     * Set from the glasses serial at the start of upgradeAudio and returned by isNative(); false
     * until then.
     */
    boolean isNativeFw = false;
    /**
     * Holds the sticky battery intent from the most recent getBatteryLevel or constructor read.
     */
    Intent batteryIntent;

    /**
     * Deletes depth first, children before the directory itself, because File.delete fails on a
     * directory that still has entries; results are ignored, and a path that is neither file nor
     * directory is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (null == files || files.length == 0) {
                fileOrDirectory.delete();
            } else {
                for (File child : files) {
                    deleteRecursive(child);
                }
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Copies src to dest in 4096-byte chunks, creating dest's parent directories when needed;
     * returns false if src is missing, mkdirs fails or any exception occurs.
     */
    public static boolean copyFile(File src, File dest) {
        if (!src.exists()) {
            GlassesLog.error("cppyFile", "file not exist:" + src.getAbsolutePath());
            return false;
        }
        if (!dest.getParentFile().isDirectory()) {
            if (!dest.getParentFile().mkdirs()) {
                GlassesLog.error("cppyFile", "mkdir failed:" + dest.getParent());
                return false;
            }
        }

        GlassesLog.debug("Glasses.ota", "copy " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[4096];
            int readNum = 0;
            // The loop ends only when read returns -1; zero-length reads are skipped rather than
            // written.
            while ((readNum = bis.read(buffer, 0, 4096)) != -1) {
                if (readNum > 0) {
                    bos.write(buffer, 0, readNum);
                }
            }
            // true is returned before the finally block runs, so an IOException while closing is
            // only logged and does not change the result.
            bos.flush();

            return true;
        } catch (Exception ex) {
            GlassesLog.error("copyFile", "exception:" + ex);
            return false;
        }
        finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    GlassesLog.debug("Glasses.ota", "copyFile: " + e.getMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    GlassesLog.debug("Glasses.ota", "copyFile: " + e.getMessage());
                }
            }
        }
    }

    /**
     * registerReceiver with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything; the raw EXTRA_LEVEL, defaulting to 0, is compared
     * against 20 in upgradeAudio.
     */
    public int getBatteryLevel() {
        batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * Result codes read by runOta: 1 flashed, 0 already newest, -7 battery below 20, -4 file
     * missing, -5 read error, -2 download failed, -1 any exception, -6 no connection or device.
     * Whichever code is returned, api.ready and isNativeFw are first set from the serial.
     */
    private int upgradeAudio(UsbDeviceConnection conn, UsbDevice dev) {
        GlassesLog.debug("Glasses.ota", "audio_ota: begin " + otaMode);
        boolean isNative = false;
        glassesConfig = glasses.getInstance(appContext, api.mcuTtyMode);
        // Glasses count as native only when the character right after the first '#' in the
        // command-43 reply is 'D': a reply "AB#D1" gives true, while "AB#C1" or "AB#" give false.
        String sn = glassesConfig.transfer(43, "");
        if (sn != null) {
            int index = sn.indexOf("#");
            if (index > -1 && index + 1 < sn.length() && sn.charAt(index + 1) == 'D') {
                isNative = true;
            }
            GlassesLog.debug("Glasses.ota", "audio_ota: isNative = " + isNative + ", " + sn);
        } else {
            GlassesLog.debug("Glasses.ota", "glasses sn get failed");
        }
        // Also set when the serial read returned null, in which case it becomes false.
        api.ready = isNative;
        isNativeFw = isNative;
        int best_index = 0;

        if (conn != null && dev != null) {
            try {
                // listFiles returns null when files/a is missing, so the length check throws, and
                // the outer catch returns -1.
                File[] files = new File(appContext.getFilesDir().getPath() + "/a/").listFiles();
                if (files.length > 0) {
                    // The ".rfw" extension is appended so the device version can be compared
                    // directly with the staged file names.
                    String version = RtsVendorReq.RsAudio_GetDevFwVer(conn);
                    version += ".rfw";
                    GlassesLog.debug("Glasses.ota", "realtek current version = " + version);
                    audioVersion = version;

                    // Only the local comparison value is swapped; audioVersion keeps the reported
                    // version unless the already-newest branch below overwrites it.
                    if (version.contains(realtekVersionMarker)) {
                        version = "4.119.0000-0000.0024.rfw";
                        GlassesLog.debug("Glasses.ota", "replace audio fw to " + version);
                    }

                    // First pass takes the first file whose name differs from the device version
                    // and matches the rule for this glasses type, so a file named exactly like the
                    // current version is never chosen. A pass that finds nothing leaves best_index
                    // equal to files.length. mcuVersion is the value stored by upgradeMcu, which
                    // runOta calls earlier.
                    for (best_index = 0; best_index < files.length; ++best_index) {
                        String name = files[best_index].getName();
                        GlassesLog.debug("Glasses.ota", "check audio " + version + " host " + name + ", mcu: " + mcuVersion);
                        if (!name.equals(version)) {
                            if (isNative && otaMode == 2) {
                                if (name.contains(nativeSuffix)) {
                                    GlassesLog.debug("Glasses.ota", "native - " + name);
                                    break;
                                }
                            } else if ((version.contains(ellaSuffixMcu) && otaMode == 1 && name.contains(ellaSuffixMcu)
                                    || version.contains(ellaSuffixOv) && name.contains(ellaSuffixOv) && otaMode == 2
                                    || version.contains(ellaSuffixAudio) && name.contains(ellaSuffixAudio) && otaMode == 3)
                                    && (mcuVersion.contains("ELLA") || mcuVersion.startsWith("05") || mcuVersion.startsWith("04"))) {
                                GlassesLog.debug("Glasses.ota", "found match audio fw " + name);
                                break;
                            } else if (version.contains(dollySuffix) && name.contains(dollySuffix)
                                    && !mcuVersion.contains("ELLA") && !mcuVersion.startsWith("06") && !mcuVersion.startsWith("05") && !mcuVersion.startsWith("04")) {
                                GlassesLog.debug("Glasses.ota", "found match audio fw " + name);
                                break;
                            }
                        }
                    }

                    // Second pass restarts the scan and replaces the first result when the MCU is
                    // ELLA-family (contains "ELLA" or starts with "05" or "04") and the device
                    // version lacks the suffix for the current mode. For example, mode 3 with a
                    // device version holding "-0002." picks the first name containing "-0003.".
                    if ((mcuVersion.contains("ELLA") || mcuVersion.startsWith("05") || mcuVersion.startsWith("04") ) && (!version.contains(ellaSuffixMcu)
                    && !version.contains(ellaSuffixOv) && !version.contains(ellaSuffixAudio) ||
                            (otaMode == 2 && !version.contains(ellaSuffixOv)) ||
                            (otaMode == 3 && !version.contains(ellaSuffixAudio)) || (otaMode == 1 && !version.contains(ellaSuffixMcu)))) {
                        for (best_index = 0; best_index < files.length; ++best_index)  {
                            String name = files[best_index].getName();
                            if (isNative && otaMode == 2) {
                                if (name.contains(nativeSuffix) && !version.equals(name)) {
                                    GlassesLog.debug("Glasses.ota", "native -- " + name);
                                    break;
                                }
                            } else if ((name.contains(ellaSuffixMcu) && otaMode == 1) || (name.contains(ellaSuffixOv) && otaMode == 2) ||
                                    (name.contains(ellaSuffixAudio) && otaMode == 3)) {
                                GlassesLog.debug("Glasses.ota", "recover to ella audio fw " + name);
                                break;
                            }
                        }
                    }

                    // Third pass covers a non-empty, non-ELLA-family MCU version (an "06" prefix
                    // passes here) whose device version lacks the dolly suffix; it picks the first
                    // dolly image and again overrides earlier passes.
                    if (!TextUtils.isEmpty(mcuVersion) && !mcuVersion.contains("ELLA") && !mcuVersion.startsWith("05") && !mcuVersion.startsWith("04") &&
                            !version.contains(dollySuffix)) {
                        for (best_index = 0; best_index < files.length; ++best_index) {
                            if (files[best_index].getName().contains(dollySuffix)) {
                                GlassesLog.debug("Glasses.ota", "recover to dolly audio fw " + files[best_index].getName());
                                break;
                            }
                        }
                    }
                    GlassesLog.debug("Glasses.ota", "index: " + best_index + ", " + files.length);
                    // 相等, 则表示没有找到
                    if (best_index == files.length) {
                        GlassesLog.debug("Glasses.ota", "already newest audio fw");
                        // Component id 1 is audio in every onFwVersion and onNeedOta call here (0
                        // is ov, 2 is mcu); onNeedOta's second argument is 0 for up to date, 1 for
                        // updating and 2 for low battery.
                        if (callback != null) {
                            callback.onFwVersion(1, version);
                            audioVersion = version;
                            callback.onNeedOta(1, 0);
                        }
                        return 0;
                    }
                }
                // The battery is checked only once a candidate image has been chosen; runOta
                // treats the resulting -7 as a completed audio stage.
                if (getBatteryLevel() < 20) {
                    if (callback != null) {
                        callback.onNeedOta(1, 2);
                    }
                    return -7;
                }
                // Progress is reported as 0 and 10 before the read, 50 once the image is in
                // memory, and 100 after a successful download.
                if (callback != null) {
                    callback.onOtaProgress("audio", 0);
                    callback.onNeedOta(1, 1);
                }

                if (callback != null) {
                    callback.onOtaProgress("audio", 10);
                }


                GlassesLog.debug("Glasses.ota", "audio fw is " + files[best_index].getName());
                File f = files[best_index];
                // The whole image is loaded into one byte array sized from the file length cast to
                // int.
                int length = (int) f.length();
                byte fw[] = new byte[length];
                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                    bis.read(fw, 0, length);
                    bis.close();
                } catch (FileNotFoundException e) {
                    GlassesLog.debug("Glasses.ota", "cannot found audio fw");
                    return -4;
                } catch (IOException e) {
                    GlassesLog.debug("Glasses.ota", "others read fw crashed");
                    return -5;
                }

                if (callback != null) {
                    callback.onOtaProgress("audio", 50);
                }

                // Uses the device's first interface; only a return of 0 counts as success.
                int ret = RtsVendorReq.RsAudio_FwDl(conn, dev.getInterface(0),
                        dev, fw, ota.progressHandler, null);
                GlassesLog.error("Glasses.ota", "realtek fw_download ret = " + ret);
                // audioVersion is updated only when a callback is set, so updateGlassesVersion
                // sees the new name only in that case.
                if (ret == 0) {
                    if (callback != null) {
                        callback.onFwVersion(1, files[best_index].getName());
                        audioVersion = files[best_index].getName();
                        callback.onOtaProgress("audio", 100);
                        callback.onOtaResult("audio", true);
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        GlassesLog.debug("Glasses.ota", "audio_ota: 1 " + e.getMessage());
                    }
                    GlassesLog.debug("Glasses.ota", "audio ota successed");
                    return 1;
                }

                // Progress drops back to 0 and -2 is returned; runOta keeps looping on -2 until
                // its attempt limit.
                if (callback != null) {
                    callback.onOtaProgress("audio", 0);
                    callback.onOtaResult("audio", false);
                }
                GlassesLog.debug("Glasses.ota", "audio ota failed");

                return -2;
            } catch (Exception e) {
                GlassesLog.debug("Glasses.ota", "audio_ota: 2 " + e.getMessage());
                return -1;
            } // catch end
        } // if end

        GlassesLog.debug("Glasses.ota", "no audio devices");
        return -6;
    }

    /**
     * Each flag is set while its stage runs; isAudioUpdating is cleared only when an audio
     * connection existed after the loop.
     */
    public static boolean isOvUpdating;
    public static boolean isMcuUpdating;
    public static boolean isAudioUpdating;

    /**
     * Runs on deviceApi.otaHandler as posted by prepareOta. It returns 1 only when all three
     * stages returned 0 or 1, 0 when no ov fd was available, and -1 otherwise; an audio -7 still
     * counts toward allSucceeded but not toward the return of 1.
     */
    int runOta(Context context) {
        GlassesLog.debug("Glasses.ota", "ella ota begin ... " + " - " + isUpgrading);
        allSucceeded = true;
        deviceApi = api.getInstance(context, null);
        int oNum = 0;
        int aNum = 0;
        if (deviceApi != null) {
            // The fd from getFd(2) is handed to upgradeOv and released through releaseFd(2) in the
            // ov listener once that stage reports.
            int fd = deviceApi.getFd(2);
            if (fd != -1) {
                isUpgrading = true;
                GlassesLog.debug("Glasses.ota", "== ov upgrade begin");
                // Both listeners change allSucceeded only when a callback is set, so without one
                // only the audio result below affects it.
                oNum = upgradeOv(fd, new StateListener() {
                    @Override
                    public void onStateChanged(boolean result) {
                        deviceApi.releaseFd(2);
                        if (callback != null) {
                            callback.onOtaResult("video", result);
                            allSucceeded = allSucceeded && result;
                        }
                        GlassesLog.debug("Glasses.ota", "ov result -- " + result);
                    }
                });
                GlassesLog.debug("Glasses.ota", "== ov upgrade end");
                GlassesLog.debug("Glasses.ota", "== mcu upgrade begin");
                int result = upgradeMcu(new StateListener() {
                    @Override
                    public void onStateChanged(boolean result) {
                        if (callback != null) {
                            callback.onOtaResult("mcu", result);
                            allSucceeded = allSucceeded && result;
                        }
                        GlassesLog.debug("Glasses.ota", "mcu result -- " + result);
                    }
                });
                GlassesLog.debug("Glasses.ota", "== mcu upgrade end");
                GlassesLog.debug("Glasses.ota", "mcu fw final " + mcuVersion);
                GlassesLog.debug("Glasses.ota", "== audio upgrade begin");

                // At most four attempts: count reaches 4 after the fourth pass and the loop
                // breaks; 0, 1 or -7 break out at once.
                isAudioUpdating = true;
                int count = 0;
                UsbDeviceConnection conn;
                UsbDevice dev;
                do {
                    conn = deviceApi.getAudioConnection();
                    dev = deviceApi.getAudioDevice();
                    if (conn != null && dev != null) {
                        GlassesLog.debug("Glasses.ota", "do audio ota ...");
                        aNum = upgradeAudio(conn, dev);
                        GlassesLog.debug("Glasses.ota", "audio upgrade result is " + aNum);
                        if ((aNum == 0 || aNum == 1 || aNum == -7)) {
                            if (callback != null) {
                                callback.onOtaResult("audio", true);
                            }
                            break;
                        }
                    } else {
                        GlassesLog.debug("Glasses.ota", "dev is null, conn is null");
                        // With no audio connection, the device is looked up again and, if
                        // permission is missing, a request is made and the thread waits up to 15 s
                        // for notifyWaiter before the next attempt.
                        deviceApi.findUsbDevice(3034, 19319);
                        if (api.audioDevice != null) {
                            GlassesLog.debug("Glasses.ota", "audio device is not null ");
                            if (!api.usbManager.hasPermission(api.audioDevice)) {
                                deviceApi.requestUsbPermission(context, 0);
                                try {
                                    synchronized (waitLock) {
                                        waitLock.wait(15000);
                                    }
                                } catch (Exception e) {
                                    GlassesLog.debug("Glasses.ota", "glasses_ota_internal: 1 " + e.getMessage());
                                }
                            }
                        }
                    }

                    count++;
                    if (count > 3)  {
                        break;
                    }

                } while(true);
                // Audio counts as done when it was updated, already newest or skipped for the
                // battery, as in the loop above.
                allSucceeded = allSucceeded && (aNum == 0 || aNum == 1 || aNum == -7);

                // conn is the value from the last attempt, so null here means no audio connection
                // was ever obtained; the run ends with onOtaFinished(false) while isAudioUpdating
                // stays true.
                if (conn == null) {
                    GlassesLog.debug("Glasses.ota", "audio conn == null");
                    isUpgrading = false;
                    if (callback != null) {
                        callback.onOtaResult("audio", false);
                        callback.onOtaFinished(false);
                        GlassesLog.debug("Glasses.ota", "ota all false - " + isUpgrading);
                    }
                    return -1;
                }

                isAudioUpdating = false;
                GlassesLog.debug("Glasses.ota", "== audio upgrade end");

                // updateGlassesVersion runs only when a callback is set, together with the final
                // report.
                isUpgrading = false;
                if (callback != null) {
                    updateGlassesVersion();
                    callback.onOtaFinished(allSucceeded);
                    GlassesLog.debug("Glasses.ota", "ota all " + allSucceeded);
                }
                // Example: ov 1, mcu 0 and audio -7 reports success through onOtaFinished but
                // falls through to return -1.
                if ((aNum == 1 || aNum == 0) && (oNum == 1 || oNum == 0) && (result == 1 || result == 0)) {
                    GlassesLog.debug("Glasses.ota", "ella ota end - " + isUpgrading);
                    return 1;
                }
            } else {
                // Returns 0 without running any stage and without calling onOtaFinished.
                GlassesLog.debug("Glasses.ota", "might be android12 issue");
                if (callback != null) {
                    callback.onOtaResult("video", false);
                }
                return 0;
            }

        }

        GlassesLog.debug("Glasses.ota", "ella ota end - " + isUpgrading);
        return -1;
    }

    /**
     * Both directories must already exist; the copy recurses into subdirectories and stops with
     * false at the first failed file copy or unreadable subtree.
     */
    public static boolean copyDirectory(File sourceDir, File destDir) {
        if (!sourceDir.isDirectory())
            return false;
        if (!destDir.isDirectory())
            return false;
        File[] files = sourceDir.listFiles();
        for (File sourceFile : files) {
            File destFile = new File(destDir, sourceFile.getName());
            if (sourceFile.isFile()) {
                if (!copyFile(sourceFile, destFile))
                    return false;
            } else if (sourceFile.isDirectory()) {
                // The mkdir result is ignored, and the recursive call returns false when destFile
                // did not become a directory.
                destFile.mkdir();
                if (!copyDirectory(sourceFile, destFile))
                    return false;
            }
        }

        return true;
    }

    /**
     * The first call runs the constructor, which deletes and recopies files/o, files/s and files/a
     * from assets.
     */
    public static ota getInstance(Context context) {
        if (instance == null) {
            instance = new ota(context);
        }
        return instance;
    }

    /**
     * Wraps native_mcu_ota between command 29 with "0" and command 29 with "1" and returns the
     * native result, which runOta accepts as 0 or 1. The "1" command and glassesConfig.release run
     * only when a listener is given, whereas deviceApi.release always runs.
     */
    private int upgradeMcu(StateListener listener) {
        int ret = 0;
        isMcuUpdating = true;
        mcuListener = listener;

        glassesConfig = glasses.getInstance(appContext, api.mcuTtyMode);
        glassesConfig.transfer(29, "0");
        // This local shadows the static field, so the static one is assigned through the class
        // name.
        String mcuVersion = glassesConfig.transfer(17, "");
        ota.mcuVersion = mcuVersion;

        if (callback != null) {
            callback.onFwVersion(2, mcuVersion);
        }

        // The native updater is given the path of glass_v.cfg inside the staged files/s folder.
        ret = native_mcu_ota(appContext.getFilesDir().getPath() + "/s/glass_v.cfg");
        isMcuUpdating = false;
        if (listener != null) {
            if (ret == 0) { // ok
                // An empty reread keeps the version read before flashing.
                String newMcuVersion = glassesConfig.transfer(17, "");
                if (!newMcuVersion.equals("")) {
                    ota.mcuVersion = newMcuVersion;
                }
                if (callback != null) {
                    callback.onFwVersion(2, ota.mcuVersion);
                }
                glassesConfig.transfer(29, "1");
                glassesConfig.release();
                listener.onStateChanged(true);
            } else {
                glassesConfig.transfer(29, "1");
                glassesConfig.release();
                listener.onStateChanged(false);
            }
        }
        deviceApi.release();
        return ret;
    }

    // 将 assets 中的文件复制到目录
    public void moveAssetsToStorage(Context context, String copyDirName) {
        File f;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String dataDir = context.getFilesDir().getPath();
        String newFilePath = dataDir +  "/" + copyDirName;
        File copyDir = new File(newFilePath);

        // The target folder is wiped and recreated, so files staged there by a previous prepareOta
        // are replaced by the bundled assets.
        if (copyDir.exists()) {
            deleteRecursive(copyDir);
        }
        copyDir.mkdir();

        GlassesLog.debug("Glasses.ota", "rootPath " + newFilePath);
        try {
            String[] filesPrefix = context.getAssets().list(copyDirName);
            for(int i=0;i<filesPrefix.length;i++){
                GlassesLog.debug("Glasses.ota", "handle " + filesPrefix[i]);
                // An asset name without a dot is treated as a directory and handled by a recursive
                // call; any exception stops the whole copy and is only logged.
                if (filesPrefix[i].indexOf(".") == -1) { // dir
                    new File(newFilePath + filesPrefix[i]).mkdir();
                    GlassesLog.debug("Glasses.ota", "copy " + filesPrefix[i]);
                    moveAssetsToStorage(context, filesPrefix[i]);
                } else {
                    if (copyDirName.length() == 0) {
                        f = new File(newFilePath + filesPrefix[i]);
                        inputStream = context.getAssets().open(filesPrefix[i]);
                    } else {
                        f = new File(newFilePath + '/' + filesPrefix[i]);
                        inputStream = context.getAssets().open(copyDirName + '/' + filesPrefix[i]);
                    }
                    f.createNewFile();
                    GlassesLog.debug("Glasses.ota", "copy dest " + filesPrefix[i]);
                    fileOutputStream = new FileOutputStream(f);
                    //初始化存储空间字节数组
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    fileOutputStream.write(buffer);
                    fileOutputStream.close();
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            GlassesLog.debug("Glasses.ota", "moveAssetToStorageDir: " + e.getMessage());
        }
    }

    /**
     * upgradeOv treats return values 0 and 1 as success.
     */
    private native int native_ov580_ota(int fd, String otaDir);

    private static StateListener ovListener;
    private static StateListener mcuListener;

    private native int native_mcu_ota(String filename);

    /**
     * Calls the native updater up to five times. Between attempts it releases the fd, sends
     * command 37, waits up to 15 s on waitLock and fetches the fd again; an fd of 0 or less counts
     * as -1 without calling native code. The result goes to the listener and is returned to
     * runOta.
     */
    private int upgradeOv(int fd, StateListener listener) {
        ovListener = listener;
        isOvUpdating = true;
        int times = 0;
        int ret = 0;
        String newOvVersion;
        do {
            GlassesLog.debug("Glasses.ota", "ov ota times " + times);
            if (fd > 0) {
                ret = native_ov580_ota(fd, appContext.getFilesDir().getPath() + "/o/");
            } else {
                ret = -1;
            }
            GlassesLog.debug("Glasses.ota", "ov580_ota - result=" + ret + ", times=" + times);
            // times is tested after an attempt, so the attempts run with times 0 to 4 before
            // giving up.
            if (ret == 1 || ret == 0 || times > 3) break;
            times++;
            deviceApi.releaseFd(2);
            glassesConfig = glasses.getInstance(appContext, api.mcuTtyMode);
            glassesConfig.transfer(37, "");
            try {
                synchronized (waitLock) {
                    waitLock.wait(15000);
                    fd = deviceApi.getFd(2);
                }
            } catch (Exception e) {
                GlassesLog.debug("Glasses.ota", "ov580_ota: " + e.getMessage());
            }
        } while(true);

        // Only a result of 1 sends command 37 again and pauses 2 s; a result of 0 skips this.
        if (ret == 1) {
            glassesConfig = glasses.getInstance(appContext, api.mcuTtyMode);
            glassesConfig.transfer(37, "");
            SystemClock.sleep(2000);
        }

        isOvUpdating = false;
        // The version is read from the staged o.cfg, not from the device, whatever the result was.
        newOvVersion = readFile(appContext.getFilesDir().getPath() + "/o/o.cfg");

        if (listener != null) {
            if (ret == 1 || ret == 0) { // ok
                if (callback != null) {
                    callback.onFwVersion(0, newOvVersion);
                }
                listener.onStateChanged(true);
            } else {
                listener.onStateChanged(false);
            }
        }

        // o.cfg names the image (e.g. 0.9.08.bin); a missing or shorter one leaves the version.
        if (newOvVersion.length() >= 4) {
            ovVersion = String.valueOf(newOvVersion.subSequence(0, newOvVersion.length() - 4));
        }
        return ret;
    }

    /**
     * Reads at most 512 characters in a single read and returns "" for a missing, empty or
     * unreadable file.
     */
    private String readFile(String filename) {
        String res = "";
        try {
            FileReader fr = new FileReader(filename);
            char[] c = new char[512];
            int len = fr.read(c);
            if (len > 0) {
                res = new String(c, 0, len);
            }
            fr.close();
        } catch (Exception e) {
            GlassesLog.debug("Glasses.ota", "read_file: " + e.getMessage());
        }

        return res;
    }

    /**
     * The upgrade methods fetch glassesConfig again with api.mcuTtyMode, so this choice lasts only
     * until the next of those calls.
     */
    public void setUsbMode(boolean isUsb) {
        glassesConfig = glasses.getInstance(appContext, isUsb);
    }

    /**
     * Writes the static field, so the callback applies to the singleton and every later run.
     */
    public void setCallback(OtaCallback callback) {
        this.callback = callback;
    }

    /**
     * With a non-empty package path, files/s, files/o and files/a are each wiped and refilled from
     * the package's s, o and a folders, with copy results ignored. Otherwise the previously staged
     * files are reused. The OTA itself runs later on otaHandler, so this method returns
     * immediately.
     */
    public void prepareOta(String otaPackage, int otaMode) {
        if (otaPackage != null && !otaPackage.equals("")) {
            GlassesLog.debug("Glasses.ota", "ota path is " + otaPackage);
            File targetDir = new File(appContext.getFilesDir().getPath() + "/s");
            File sourceDir = new File(otaPackage + "/s");
            GlassesLog.debug("Glasses.ota", "cp mcu fw");
            deleteRecursive(targetDir);
            targetDir.mkdir();
            copyDirectory(sourceDir, targetDir);

            targetDir = new File(appContext.getFilesDir().getPath() + "/o");
            sourceDir = new File(otaPackage + "/o");
            GlassesLog.debug("Glasses.ota", "cp ov fw");
            deleteRecursive(targetDir);
            targetDir.mkdir();
            copyDirectory(sourceDir, targetDir);

            targetDir = new File(appContext.getFilesDir().getPath() + "/a");
            sourceDir = new File(otaPackage + "/a");
            GlassesLog.debug("Glasses.ota", "cp audio fw");
            deleteRecursive(targetDir);
            targetDir.mkdir();
            copyDirectory(sourceDir, targetDir);
        }
        // Must be set before runOta is posted, since upgradeAudio reads it.
        ota.otaMode = otaMode;
        // deviceApi is assigned in the constructor; without an otaHandler nothing runs and no
        // callback is told.
        if (deviceApi.otaHandler != null) {
            deviceApi.otaHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOta(appContext);
                }
            });
        } else {
            GlassesLog.debug("Glasses.ota", "ota handler is null in ota air");
        }
    }

    /**
     * Copies the bundled assets before appContext is set, which works because moveAssetsToStorage
     * uses its own context argument.
     */
    private ota(Context context) {
        GlassesLog.debug("Glasses.ota", "new ota");
        moveAssetsToStorage(context, "o"); // ov580
        moveAssetsToStorage(context, "s"); // mcu
        moveAssetsToStorage(context, "a"); // audio
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryIntent = context.registerReceiver(null, batteryLevelFilter);
        appContext = context;
        deviceApi = api.getInstance(context, null);

    }

    /**
     * Wakes a single thread blocked in either 15 s wait; with no waiter the notify has no effect.
     */
    public void notifyWaiter() {
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Joins the MCU version minus its last 9 characters, ovVersion and characters 16 to 19 of
     * audioVersion, each joined by "_". For "4.119.0000-0000.0024.rfw" that audio part is "0024".
     * Any exception, such as a null or too-short version, is logged and returns before the glasses
     * are touched.
     */
    void updateGlassesVersion() {
        try {
            GlassesLog.debug("Glasses.ota", "set glasses version");
            GlassesLog.debug("Glasses.ota", "mcu " + ota.mcuVersion);
            GlassesLog.debug("Glasses.ota", "ov " + ota.ovVersion);
            GlassesLog.debug("Glasses.ota", "audio " + ota.audioVersion);
            glassesVersion = ota.mcuVersion.substring(0, ota.mcuVersion.length() - 9);
            glassesVersion += "_" + ota.ovVersion;
            glassesVersion += "_" + ota.audioVersion.substring(16, 20);
            api.glassesVersion = glassesVersion;
            GlassesLog.debug("Glasses.ota", "new glasses version " + api.glassesVersion);
        } catch (Exception e)
        {
            GlassesLog.debug("Glasses.ota", "set_glasses_version: " + e.getMessage());
            return;
        }

        glassesConfig = glasses.getInstance(appContext, true);
        // Command 41 reads the stored version and command 42 writes it only when it differs, after
        // which 41 is read again for the log.
        String oldVersion = glassesConfig.transfer(41, "");

        GlassesLog.debug("Glasses.ota", "glasses version old : " + oldVersion);
        if (!api.glassesVersion.equals(oldVersion)) {
            glassesConfig.transfer(42, api.glassesVersion);
        }
        String newVersion = glassesConfig.transfer(41, "");
        GlassesLog.debug("Glasses.ota", "glasses version new : " + newVersion);
        glassesConfig.release();
    }

    /**
     * Always returns -1.
     */
    @Override
    public int getOtaNum(String fw_glasses_firmware) {
        return -1;
    }

    /**
     * Ignores force and iReportCallback, always uses mode 2 and returns 0 at once; the outcome
     * arrives only through otaCallback.
     */
    @Override
    public int startOta(String fw_path, boolean force, OtaCallback otaCallback, IReportCallback iReportCallback) {
        setCallback(otaCallback);
        prepareOta(fw_path, 2);
        return 0;
    }

    /**
     * Reflects the serial check from the most recent upgradeAudio; false before the first run.
     */
    @Override
    public boolean isNative() {
        return isNativeFw;
    }
}
