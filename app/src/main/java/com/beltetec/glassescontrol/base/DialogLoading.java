/*
 * Shows one full-screen, non-cancelable loading animation on whichever activity was last resumed.
 * init registers lifecycle callbacks that track the resumed activity and drop the dialog when its
 * owner is destroyed. showLoading can be called from any thread because it posts to the
 * main-thread handler. A shown dialog hides itself after ten seconds if nothing hides it first.
 * init must run, and an activity must have resumed, before the first posted show runs, since
 * showLoadingInUI reads the tracked reference.
 */
package com.beltetec.glassescontrol.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltetec.glassescontrol.R;
import com.beltetec.logcontrol.LogControl;

import java.lang.ref.WeakReference;

/**
 * Process-wide loading overlay. It attaches to whichever activity was last resumed and reuses one
 * Dialog while it shows on that activity, until the activity is destroyed.
 */
public class DialogLoading {
    /**
     * volatile makes the double-checked locking in get publish a fully built instance to other
     * threads.
     */
    private static volatile DialogLoading sInstance = null;
    private Dialog mDialog;
    /**
     * Weak, so the singleton does not keep a finished activity alive; it is replaced on every
     * resume.
     */
    WeakReference<Activity> mActivityWeakReference = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Timeout task: posted when the dialog starts showing and removed by hideLoading.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };
    /**
     * Kept as a field so hideLoading can cancel the same Runnable object that showLoading posted.
     */
    private final Runnable mShowRunnable = this::showLoadingInUI;

    private DialogLoading() {
    }


    public static DialogLoading get() {
        if (sInstance == null) {
            synchronized (DialogLoading.class) {
                if (sInstance == null) {
                    sInstance = new DialogLoading();
                }
            }
        }
        return sInstance;
    }

    /**
     * The context is cast directly, so it must be the Application itself; any other Context throws
     * ClassCastException.
     */
    public void init(Context context) {
        // 监听
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                mActivityWeakReference = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (mDialog == null) {
                    return;
                }
                Activity dialogOwnerActivity = mDialog.getOwnerActivity();
                // Only the destruction of the dialog's own owner clears it; destroying any other
                // activity leaves it in place.
                if (dialogOwnerActivity == activity) {
                    resetDialog();
                }
            }
        });
    }

    public void showLoading() {
        // Every call posts. If two posts are pending, the second finds the dialog already showing
        // and does nothing.
        mHandler.post(mShowRunnable);
    }

    private void showLoadingInUI() {
        LogControl.d("");
        // This throws if no activity has resumed since init, because the reference is still null
        // then.
        Activity activity = mActivityWeakReference.get();
        if (activity == null) {
            LogControl.d(" activity is null , not show loading");
            return;
        }
        // A dialog built on another activity's window is dropped, so it shows on this one.
        if (mDialog != null && mDialog.getOwnerActivity() != activity) {
            resetDialog();
        }
        // The view is inflated and the animation started once per activity. Later shows reuse
        // this dialog.
        if (mDialog == null) {
            mDialog = new Dialog(activity, R.style.theme_dialog);
            // 填充view
            View view = LayoutInflater.from(activity).inflate(R.layout.loading, null);
            ImageView imageView = view.findViewById(R.id.iv_loading);
            // 开始动画
            final AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
            anim.start();
            // 设置窗口参数
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // 设置对话框的内容
            mDialog.setContentView(view, lp);
        }
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // The timeout is posted only when the dialog goes from hidden to showing, so repeated
        // shows do not extend it. Shown at 0 s and shown again at 4 s, it still hides at 10 s.
        if (!mDialog.isShowing()) {
            mDialog.setOwnerActivity(activity);
            mDialog.show();
            mHandler.postDelayed(mRunnable, 10000L);
        }
    }


    public void hideLoading() {
        LogControl.d("");
        // A show still waiting for the main looper is dropped, so it cannot come after this hide.
        mHandler.removeCallbacks(mShowRunnable);
        if (mDialog != null && mDialog.isShowing()) {
            mHandler.removeCallbacks(mRunnable);
            mDialog.dismiss();
        }
    }

    private void resetDialog() {
        LogControl.d("");
        // Hiding first dismisses a showing dialog and cancels its timeout before the reference is
        // dropped.
        hideLoading();
        mDialog = null;
    }
}
