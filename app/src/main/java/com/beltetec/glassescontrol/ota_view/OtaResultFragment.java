/*
 * Last dialog of the update flow: it shows a success or failure icon and title, chosen by the flag
 * passed from OtaProgressFragment, and its single button only dismisses it.
 */
package com.beltetec.glassescontrol.ota_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetec.glassescontrol.R;
import com.beltetec.glassescontrol.base.BaseDialogFragment;

public class OtaResultFragment extends BaseDialogFragment {

  /**
   * Kept only in a field, not in the arguments, and the class has no no-argument constructor, so
   * the outcome exists only when the dialog is created directly.
   */
  private final boolean mIsSuccess;
  private ImageView mIv_result_icon;
  private TextView mTv_result_title;

  public OtaResultFragment(boolean isSuccess) {
    this.mIsSuccess = isSuccess;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View inflate = inflater.inflate(R.layout.fragment_result_ota, container, false);
    inflate.findViewById(R.id.tv_got_it).setOnClickListener(v -> dismiss());
    mIv_result_icon = inflate.findViewById(R.id.iv_result_icon);
    mTv_result_title = inflate.findViewById(R.id.tv_result_title);
    if (mIsSuccess) {
      mIv_result_icon.setImageResource(R.drawable.ota_success);
      mTv_result_title.setText("Upgrade Successfully");
    } else {
      mIv_result_icon.setImageResource(R.drawable.ota_failed);
      mTv_result_title.setText("Update failed");
    }
    return inflate;
  }
}
