/*
 * Confirmation dialog that asks whether to start a glasses update and can let the user silence
 * future prompts. Confirm dismisses the dialog and, when glasses are detected, asks XREALManager
 * how many updates are pending. A positive count opens OtaProgressFragment; otherwise a toast says
 * the glasses are already current. Cancel dismisses the dialog and continues into goToSDK only
 * when hasGoSDK was passed in. The checkbox state is not kept in the view: it is read from and
 * written to the OTA_SKIP preference.
 */
package com.beltetec.glassescontrol.ota_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltetec.glassescontrol.R;
import com.beltetec.glassescontrol.base.BaseDialogFragment;
import com.beltetec.glassescontrol.helper.DevConstant;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.helper.ToastUtil;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.logcontrol.LogControl;

public class OtaConfirmFragment extends BaseDialogFragment {
  private ImageView mIVCheckBox;
  private View mTCheckBox;
  /**
   * When false, the not-remind checkbox and its label are hidden, and cancel does not move on to
   * the SDK.
   */
  private boolean hasGoSDK = false;

  public OtaConfirmFragment() {
  }

  public OtaConfirmFragment(boolean hasGoSDK) {
    this.hasGoSDK = hasGoSDK;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View inflate = inflater.inflate(R.layout.fragment_confirm_ota, container, false);
    mIVCheckBox = inflate.findViewById(R.id.iv_check_box);
    mIVCheckBox.setOnClickListener(v -> changeBox());
    mTCheckBox = inflate.findViewById(R.id.tv_not_remind);
    mTCheckBox.setOnClickListener(v -> changeBox());

    if (!this.hasGoSDK) {
      hideView(mIVCheckBox, mTCheckBox);
    }

    // A missing preference defaults to true, so the box starts ticked.
    boolean skipOta = SPUtils.getInstance().getBoolean(DevConstant.OTA_SKIP, true);
    LogControl.d("skipOta=" + skipOta, "hasGoSDK=" + hasGoSDK);
    mIVCheckBox.setImageResource(skipOta ? R.drawable.check_box_ok : R.drawable.check_box_no);

    inflate.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
      dismiss();
      if (this.hasGoSDK) {
        XREALManager.getInstance().goToSDK();
      }
    });
    inflate.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
      dismiss();
      gotoOta();
    });
    return inflate;
  }

  /**
   * Flips the stored OTA_SKIP value and shows the icon for the new value; for example, stored true
   * becomes false and the unticked icon is shown.
   */
  private void changeBox() {
    boolean skipOta = SPUtils.getInstance().getBoolean(DevConstant.OTA_SKIP, true);
    LogControl.d("skipOta=" + skipOta);
    mIVCheckBox.setImageResource(skipOta ? R.drawable.check_box_no : R.drawable.check_box_ok);
    // OTA不再提示功能
    SPUtils.getInstance().put(DevConstant.OTA_SKIP, !skipOta);
  }

  private void gotoOta() {
    // A negative glasses type means no glasses are attached, so no update query is made.
    if (XREALManager.getInstance().getGlassesType() < 0) {
      ToastUtil.showToast(getActivity(), R.string.please_plug_in_glasses);
      return;
    }
    XREALManager.getInstance().getOtaNum(true, result -> {
      // A zero or negative count means there is nothing to install.
      if (result <= 0) {
        ToastUtil.showToast(getActivity(), R.string.ota_fm_latest);
      } else {
        OtaProgressFragment progressFragment = new OtaProgressFragment(result);
        progressFragment.showThis(getParentFragmentManager());
      }
    });
  }
}
