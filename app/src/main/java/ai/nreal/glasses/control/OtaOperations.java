/*
 * Contract for checking native mode, counting updates and starting an update with callbacks.
 */
package ai.nreal.glasses.control;

public interface OtaOperations {
    boolean isNative();
    int getOtaNum(String fw_glasses_firmware);
    int startOta(String fw_path, boolean force, OtaCallback otaCallback, IReportCallback iReportCallback);

}
