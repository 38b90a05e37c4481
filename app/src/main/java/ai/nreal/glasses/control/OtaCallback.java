/*
 * Listener for update progress and results per update type, plus one overall finish signal.
 */
package ai.nreal.glasses.control;

public interface OtaCallback {
    void onOtaProgress(String type, int progress);
    void onOtaResult(String type, boolean success);
    void onOtaFinished(boolean success);

    @Deprecated
    void onNeedOta(int glassesIndex, int channelIndex);
    @Deprecated
    void onFwVersion(int glassesIndex, String version);
}
