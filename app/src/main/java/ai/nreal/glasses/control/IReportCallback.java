/*
 * Receives reports keyed by serial number about firmware versions and update outcomes.
 */
package ai.nreal.glasses.control;

public interface IReportCallback {
    void onCurrentFwVersion(String sn, String fw_version, String dp_version, boolean is_latest);
    void onCurrentUpdateResult(String sn, boolean success);
}
