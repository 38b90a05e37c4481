/*
 * Copies the output of the logcat command into a timestamped file under an external cache folder,
 * on one background HandlerThread held in static fields. autoStart decides from the auto value in
 * log_config.json, falling back to the manifest meta-data key autoLog, then calls start, which
 * creates the folder and thread and has writeLogcatToFile post the copy loop. That loop first
 * deletes files in the folder not modified today. isRunning keeps a second start from posting
 * another copy; stop clears it, ends the thread and drops the handler, so the next start builds a
 * new thread.
 */
package com.beltetec.evapro.autologcat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogcatHelper {
    /**
     * Used both as the folder name under the external cache dir and as the background thread's
     * name.
     */
    private static final String CACHE_PATH = "auto_log";
    private static final String TAG = AutoLogcatHelper.class.getSimpleName();
    /**
     * Volatile because start and stop write it on the caller's thread while the copy loop reads it
     * on the handler thread.
     */
    private static volatile boolean isRunning = false;
    /**
     * Created together with mHandler in start and cleared together in stop; writeLogcatToFile does
     * nothing while mHandler is null.
     */
    private static HandlerThread mFdLogcat;
    private static Handler mHandler;

    // 开始记录日志
    public static void start(Context context) {
        // If getExternalCacheDir returns null, java.io.File treats the parent as absent and the
        // path is the relative "auto_log".
        File cachePath = new File(context.getExternalCacheDir(), CACHE_PATH);
        start(context, cachePath);
    }

    public static void start(Context context, File cachePath) {
        Log.d(TAG, "start: cachePath=" + cachePath);
        if (cachePath == null) {
            cachePath = new File(context.getExternalCacheDir(), CACHE_PATH);
            Log.d(TAG, "start: cachePath=" + cachePath);
        }
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }


        // The thread is built once and reused by later starts until stop clears it.
        if (mFdLogcat == null) {
            mFdLogcat = new HandlerThread(CACHE_PATH);
            mFdLogcat.start();
            mHandler = new Handler(mFdLogcat.getLooper());
        }

        // The name holds the year, then month and day run together, then hour, minute and second,
        // so files sort by start time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.getDefault());
        String time = simpleDateFormat.format(new Date());
        File logFile = new File(cachePath, "logcat_" + time + ".log");
        Log.d(TAG, "start: logFile=" + logFile.getName());

        // Checked after the thread is ensured, so a start while running only logs; nothing is
        // written because logFile is just a path so far.
        if (isRunning) {
            Log.e(TAG, "start: logcat is running.");
            return;
        }
        isRunning = true;

        writeLogcatToFile(logFile.getAbsolutePath());
    }

    // 自动启动
    public static void autoStart(Context context) {
        Log.d(TAG, "autoStart: ");
        if (context == null) {
            Log.d(TAG, "autoStart: context is null.");
            return;
        }

        // 读取配置
        boolean isStartRecord = readConfigFile(context);
        if (!isStartRecord) {
            Log.e(TAG, "start: read config file not start.");
            return;
        }

        start(context);
    }

    private static boolean readConfigFile(Context context) {
        final String configFileName = "log_config.json";
        File cacheDir = context.getExternalCacheDir();
        File configFile = new File(cacheDir, configFileName);
        // The cache file takes precedence; the manifest is consulted only when it is absent,
        // empty, unparsable or holds a value other than 0 or 1.
        if (!configFile.exists()) {
            Log.e(TAG, "start: " + configFileName + " not exist.");
            return readConfigManifest(context);
        } else {
            String jsonContent = readFileContent(configFile);
            Log.d(TAG, "readConfigFile: jsonContent=" + jsonContent);
            if (TextUtils.isEmpty(jsonContent)) {
                return readConfigManifest(context);
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonContent);
                // getInt throws JSONException when auto is missing or not numeric, which falls
                // through to the manifest; {"auto":2} also ends there.
                int auto = jsonObject.getInt("auto");
                Log.d(TAG, "readConfigFile: auto = " + auto);
                if (auto == 1) {
                    Log.d(TAG, "readConfigFile: auto can start.");
                    return true;
                }
                if (auto == 0) {
                    Log.d(TAG, "readConfigFile: auto not start.");
                    return false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return readConfigManifest(context);
        }
    }

    private static boolean readConfigManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle == null) {
                Log.d(TAG, "readConfigManifest: metaData is null.");
                return false;
            }

            final String key = "autoLog";
            // A non-integer meta-data value throws ClassCastException, caught below, giving false.
            Integer value = (Integer) bundle.get(key);
            if (value == null) {
                Log.d(TAG, "readConfigManifest: key auto_log is null.");
                return false;
            } else {
                Log.d(TAG, "readConfigSharePrefs: auto_log = " + value);
                return value == 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "readConfigSharePrefs: error .");
        }
        return false;
    }

    // 停止记录日志
    public static void stop() {
        Log.d(TAG, "stop: ");
        isRunning = false;
        if (mFdLogcat != null) {
            // Interrupt sets the flag the copy loop tests, but the loop only sees it after its
            // next read returns; quitSafely then ends the looper once the running task finishes.
            mFdLogcat.interrupt();
            mFdLogcat.quitSafely();
            mFdLogcat = null;
            // Drops any copy task posted but not yet started.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public static void writeLogcatToFile(String filePath) {
        Log.d(TAG, "writeLogcatToFile: start ");
        if (mHandler == null) {
            Log.e(TAG, "writeLogcatToFile: mHandler is null");
            return;
        }
        mHandler.post(() -> {

            // Runs before the new file is opened, so only older files are candidates; logs from
            // earlier starts today are kept.
            deleteFileKeepToday(new File(filePath).getParentFile());

            InputStream logIs = null;
            FileOutputStream os = null;
            try {
                logIs = runtimeExec("logcat");
                os = new FileOutputStream(filePath);
                // Copies in 1024-byte chunks and flushes each one, so the file holds everything
                // read so far if the process ends abruptly.
                byte[] bytesBuffer = new byte[1024];
                int len = 0;

                // read returns -1 only when the logcat stream ends; otherwise the loop exits on
                // isRunning or the interrupt.
                while (-1 != (len = logIs.read(bytesBuffer))) {
                    os.write(bytesBuffer, 0, len);
                    os.flush();
                    // stop() interrupts this thread, so a start right after it does not keep
                    // this copy going.
                    if (!isRunning || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }

                Log.d(TAG, "writeLogcatToFile: end");

            } catch (Exception e) {
                Log.d(TAG, "read logcat process failed. message: " + e.getMessage());

            } finally {
                // Close failures are ignored; the output stream is closed before the logcat
                // stream.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (logIs != null) {
                        logIs.close();
                    }
                    Log.d(TAG, "writeLogcatToFile: release ");
                } catch (IOException e) {
                }
            }

        });
    }

    public static void deleteFileKeepToday(File file) {
        // Recurses into subfolders; folders themselves are never deleted, only files.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    deleteFileKeepToday(f);
                }
            }
        } else {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
            String time = simpleDateFormat.format(new Date());

            if (isCreatedToday(file, time)) {
                Log.d(TAG, "deleteFileKeepToday:  " + file.getName() + " , today not  delete");
                return;
            }
            file.delete();
            Log.d(TAG, "deleteFileKeepToday: delete file " + file.getName());
        }
    }


    private static boolean isCreatedToday(File file, String todayTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
        // Compares by last-modified day in the default time zone, so a file last written late
        // yesterday is deleted while an older file appended today is kept.
        String fileTime = sdf.format(new Date(file.lastModified())); // 获取文件最后修改时间
        return todayTime.equals(fileTime); // 比较文件修改日期和今天的日期是否一致
    }

    /**
     * 执行命令
     *
     * @param command 执行的命令
     */
    private static InputStream runtimeExec(String command) throws IOException {
        // Only standard output of the process is returned; its error stream is not read.
        Process commandProcess = Runtime.getRuntime().exec(command);
        return commandProcess.getInputStream();
    }

    public static String readFileContent(File file) {
        StringBuilder content = new StringBuilder();
        // Each line gets a trailing "\n"; on IOException the text read so far, possibly empty, is
        // returned, and an empty result sends readConfigFile to the manifest.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

}
