/*
 * Callback interface that reports connection changes as one boolean, true when connected.
 */
package ai.nreal.glasses.control;

public interface StateListener {

    void onStateChanged(boolean connected);
}
