/*
 * Thin wrappers over Android logging at debug, error and info levels. Every message goes out under
 * the fixed tag "Glasses", whatever tag the caller passes.
 */
package ai.nreal.glasses.control;

import android.util.Log;

abstract class GlassesLog {

    public static void debug(String tag, String message) {

        Log.d("Glasses", message);
    }

    public static void error(String tag, String message) {

        Log.e("Glasses", message);
    }

    public static void info(String tag, String message) {

        Log.i("Glasses", message);
    }
}
