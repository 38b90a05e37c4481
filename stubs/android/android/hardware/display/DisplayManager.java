/*
 * Every method here throws UnsupportedOperationException, whereas Android's DisplayManager returns
 * displays and registers or unregisters listeners.
 */
package android.hardware.display;

import android.os.Handler;
import android.view.Display;

/**
 * STAND-IN, compile time only: declares the "eva" ROM's Display3566Listener, which Android's own
 * DisplayManager lacks, beside the members of DisplayManager that the project calls. The build
 * compiles the project against this class and then keeps only DisplayManager$Display3566Listener
 * on the class path, so Android's DisplayManager is the one that runs.
 */
public final class DisplayManager {
    public static final String DISPLAY_CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";

    public Display getDisplay(int displayId) {
        throw new UnsupportedOperationException();
    }

    public Display[] getDisplays() {
        throw new UnsupportedOperationException();
    }

    public Display[] getDisplays(String category) {
        throw new UnsupportedOperationException();
    }

    public void registerDisplayListener(DisplayListener listener, Handler handler) {
        throw new UnsupportedOperationException();
    }

    public void unregisterDisplayListener(DisplayListener listener) {
        throw new UnsupportedOperationException();
    }

    public interface DisplayListener {
        void onDisplayAdded(int displayId);

        void onDisplayRemoved(int displayId);

        void onDisplayChanged(int displayId);
    }

    /** The eva ROM's listener for displays of its RK3566 display chip. */
    public interface Display3566Listener extends DisplayListener {
        void onDisplay3566Added(int displayId);

        void onDisplay3566Removed(int displayId);
    }
}
