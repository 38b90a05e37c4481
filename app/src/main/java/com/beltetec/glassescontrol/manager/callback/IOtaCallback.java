/*
 * Callback pair for update progress values and a final success or failure result.
 */
package com.beltetec.glassescontrol.manager.callback;

/**
 * Ota 回调
 */
public interface IOtaCallback {
  void onOtaProgress(int progress);

  void onOtaFinished(boolean result);
}
