/*
 * Base class for the app's dialogs: it applies one dialog style, dims the window behind to 0.2 and
 * sends every dismiss through the main thread. showThis and show both end in the framework's show
 * after removing this fragment from the manager; showThis always uses the tag "dialog". Subclasses
 * also get small helpers for click listeners and visibility.
 */
package com.beltetec.glassescontrol.base;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.beltetec.glassescontrol.R;
import com.beltetec.logcontrol.LogControl;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public void showThis(FragmentManager fragmentManager) {
        LogControl.d("");
        // A null manager only logs and returns, so nothing is shown.
        if (fragmentManager == null) {
            LogControl.d(" fragmentManager is null");
            return;
        }
        fragmentManager.beginTransaction().addToBackStack(null);
        show(fragmentManager, "dialog");

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // 如果已经存在同样的dialog,先移除掉再显示
        manager.beginTransaction().remove(this).commit();
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run in onCreate, before the dialog is built, because the dialog reads the
        // style set here when it is created.
        setStyle(STYLE_NO_TITLE, R.style.theme_dialog_fragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and the window is changed
        // only while an activity is attached.
        if (null != dialog && getActivity() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.2f;
            dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
        }
    }

    @Override
    public void dismiss() {
        // Posting lets a caller on any thread dismiss. The state-loss variant avoids the exception
        // the framework throws once the host has saved its state.
        mHandler.post(this::dismissAllowingStateLoss);
    }

    public void addClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void showView(View... view) {
        for (View v : view) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public void hideView(View... view) {
        for (View v : view) {
            v.setVisibility(View.GONE);
        }
    }
}
