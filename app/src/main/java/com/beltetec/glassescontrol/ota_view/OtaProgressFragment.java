/*
 * Non-cancelable dialog that starts the glasses update as soon as its view is created and mirrors
 * the reported progress in a bar. The update count travels in the arguments bundle, so an instance
 * recreated through the empty constructor still has it. When the update finishes, the dialog
 * dismisses itself and hands the success flag to OtaResultFragment.
 */
package com.beltetec.glassescontrol.ota_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.beltetec.glassescontrol.R;
import com.beltetec.glassescontrol.base.BaseDialogFragment;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IOtaCallback;

public class OtaProgressFragment extends BaseDialogFragment {

  private static final String OTA_NUM = "otaNum";
  private ProgressBar mProgressView;

  /**
   * Android recreates the dialog with this constructor; the update count comes back from the
   * arguments.
   */
  public OtaProgressFragment() {
  }

  public OtaProgressFragment(int mOtaNum) {
    Bundle args = new Bundle();
    args.putInt(OTA_NUM, mOtaNum);
    setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Blocks back presses and outside taps so the dialog cannot be closed while the update runs.
    setCancelable(false);
    View inflate = inflater.inflate(R.layout.fragment_progress_ota, container, false);
    mProgressView = inflate.findViewById(R.id.pb_progress);
    XREALManager.getInstance().startOta(requireArguments().getInt(OTA_NUM), new IOtaCallback() {
      @Override
      public void onOtaProgress(int progress) {
        // The value goes to the bar unchanged, so its range must match the bar's maximum from the
        // layout.
        mProgressView.setProgress(progress);
      }

      @Override
      public void onOtaFinished(boolean result) {
        // Dismisses first, then shows the result dialog through the same parent fragment manager.
        dismiss();
        OtaResultFragment resultFragment = new OtaResultFragment(result);
        resultFragment.showThis(getParentFragmentManager());
      }
    });
    return inflate;
  }

}
