/*
 * Keeps one shared object that sends numbered commands to the glasses through native control
 * calls. getInstance stores the mode flag and builds the instance once. In HID mode the
 * constructor gets descriptor 3 from api and initializes the native channel with it. transfer then
 * serializes commands under a static lock, builds the bytes natively, sends them and waits up to
 * three seconds on the lock. release drops the singleton and de-initializes the native channel.
 */
package ai.nreal.glasses.control;

import android.content.Context;

import app.usb.driver.UsbDeviceScanner;
import task.RunnableTask;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class glasses {

    private static final String TAG = "Glasses.glasses";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final RunnableTask.Callback callback = new RunnableTask.Callback() {};

    /**
     * Static, so every transfer on any instance is serialized on this one monitor; transfer resets
     * response to empty before each command and returns whatever it holds after the wait.
     */
    private static Object lock = new Object();
    private static String response = "";

    private RunnableTask deviceListener;
    private void findDevice() {

        GlassesLog.debug(TAG, "finding device ...");

        Iterator iterator = UsbDeviceScanner.create().scanDevices(api.usbManager).iterator();

        if (iterator.hasNext()) {

            CastGuard.failCast(iterator.next());
            throw null;
        }
    }

    private static boolean hidMode;
    private static Context context;
    private static api glassesApi;
    private static glasses instance = null;

    public static glasses getInstance(Context theContext, boolean _hidMode) {

        // Overwritten on every call, even when the instance already exists, so a later call with a
        // different flag changes how the existing instance's transfer and release behave.
        hidMode = _hidMode;

        if (instance == null) {

            instance = new glasses(theContext);
        }

        return instance;
    }

    public void release() {

        if (instance != null) {

            try {

                // Cleared first, so the next getInstance builds a fresh object and reruns native
                // init; since the catch only logs, the singleton stays gone even if teardown
                // throws.
                instance = null;

                if (!hidMode) {

                    GlassesLog.debug(TAG, "glasses out tty mode");

                    disconnectTty();
                    throw null;
                }
                else {

                    GlassesLog.debug(TAG, "glasses out hid mode");

                    nativeGlassesOtaControlDeInit();

                    // Index 3 matches the descriptor the constructor obtained with getFd(3).
                    glassesApi.releaseFd(3);
                }
            }
            catch (Exception ex) {

                GlassesLog.debug(TAG, "release_instance: " + ex.getMessage());
            }
        }
    }

    native private byte[] build_cmd(int nCmd, String strData);
    native public boolean nativeGlassesOtaControlInit(int fd);
    native public void nativeGlassesOtaControlDeInit();
    native public boolean nativeGlassesOtaControlSetData(byte[] data);

    public String transfer(int nCmd, String strData) {

        try {

            synchronized(lock) {

                response = "";

                // A -1 command or null data sends nothing but still falls through to the wait, so
                // transfer(-1, null) blocks up to 3000 ms and returns "".
                if (nCmd != -1 && strData != null) {

                    byte[] cmd = build_cmd(nCmd, strData);

                    if (!hidMode) {

                        throw null;
                    }

                    boolean ret = nativeGlassesOtaControlSetData(cmd);

                    // Command 0x0F releases the singleton right after sending, and the check below
                    // skips its wait, so it returns at once.
                    if (nCmd == 0x0F) {

                        GlassesLog.debug(TAG, "reboot to a , stop thread");

                        release();
                    }

                    if (!ret) {

                        GlassesLog.debug(TAG, "send hid cmd failed " + ret + " len " + cmd.length);
                    }
                }

                if (nCmd != 0x0F && nCmd != 0x17) {

                    // wait gives up the monitor while blocked, letting another thread notify or
                    // enter transfer and reset response.
                    lock.wait(3000);
                }
            }
        }
        catch (Exception ex) {

            // Interruption or any other exception is only logged; the current response is still
            // returned.
            GlassesLog.debug(TAG, "xfer: 1 " + ex.getMessage());
        }

        return response;
    }

    private void disconnectTty() {

    }

    private glasses(Context theContext) {

        glassesApi = api.getInstance(theContext, null);

        context = theContext;

        if (hidMode) {

            int fd = glassesApi.getFd(3);

            GlassesLog.debug(TAG, "glasses in hid mode, fd " + fd);

            // -1 means no descriptor was available, so native init is skipped.
            if (fd != -1) {

                nativeGlassesOtaControlInit(fd);
            }
        }
        else {

            GlassesLog.debug(TAG, "glasses in tty mode");

            findDevice();
        }
    }
}
