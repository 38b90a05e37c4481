/*
 * Main screen of the app: shows the glasses connection state, firmware version and update check, a
 * 60/72/90 Hz refresh-rate picker, three on/off switches and the chosen 3D app. Each choice is
 * saved through SPUtils so the screen restores it on the next start. onCreate finds the views and
 * then registers two callbacks on the XREALManager singleton. One callback turns connection status
 * changes into status text, an icon, the loading dialog and a relaunch button. The other turns
 * numeric result codes into error text on the UI thread. onNewIntent reacts to a matching USB
 * device being attached again.
 */
package com.beltetec.glassescontrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.beltetec.glassescontrol.base.DialogLoading;
import com.beltetec.glassescontrol.base.SwitchItemView;
import com.beltetec.glassescontrol.devoptions.DevOptionsFG;
import com.beltetec.glassescontrol.helper.DevConstant;
import com.beltetec.glassescontrol.helper.HomeConstant;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.helper.ToastUtil;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus;
import com.beltetec.glassescontrol.ota_view.OtaConfirmFragment;
import com.beltetec.glassescontrol.other_3d_app.MRAppHelper;
import com.beltetec.glassescontrol.other_3d_app.SelectAppFragment;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.logcontrol.LogControl;

public class HomeActivity extends AppCompatActivity {

    /**
     * Maps switch numbers 1 to 3 to the preference keys for the mirror, UVC and OSD switches.
     */
    private static final SparseArray<String> SWITCH_TYPE_MAP = new SparseArray<>();

    static {
        SWITCH_TYPE_MAP.put(1, HomeConstant.mirror_switch);
        SWITCH_TYPE_MAP.put(2, HomeConstant.uvc_switch);
        SWITCH_TYPE_MAP.put(3, HomeConstant.osd_switch);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogControl.d();
        // The permission request is asynchronous, so onCreate goes on building the screen without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, 110);
        // Runs before setContentView because it requests a window feature, which Android accepts
        // only before content is set.
        initBarColor();
        setContentView(R.layout.activity_home);
        mPackageManager = getPackageManager();
        initOtaData();
        initFps();
        iniSelectApp();// 其它3D应用选择
        initSwitch();
        mTv_status = findViewById(R.id.tv_status);
        mTv_Error = findViewById(R.id.tv_error);// 错误
        mIv_status = findViewById(R.id.iv_status);// 图像状态
        TextView tv_sdk_version = findViewById(R.id.tv_sdk_version);
        // Keeps the text before the first dash, e.g. "1.0.0-android" becomes "1.0.0"; with no dash
        // the whole string is kept.
        String sdkVersionName = BuildConfig.sdkVersion.split("-")[0];
        tv_sdk_version.setText(String.format("SDK version : %s | FAQ", sdkVersionName));
        LogControl.d("info=" + BuildConfig.impl_info);
        tv_sdk_version.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/Tools/ControlGlasses"));
            // NEW_TASK lets the browser page open as its own task, separate from this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        findViewById(R.id.tv_top).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new DevOptionsFG().openFragment(HomeActivity.this);
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling may still follow.
                return false;
            }
        });
        // Must run after iniSelectApp and initOtaData, because the status callback uses
        // mTv_restart and mTvFmVersion, which those methods look up.
        initGlasses();
    }

    private void initSwitch() {
        // Saved states default to off for mirror and UVC and on for OSD when no value has been
        // stored yet.
        setupSwitchView(R.id.siv_mirror, HomeConstant.mirror_switch, SPUtils.getInstance()
                .getBoolean(HomeConstant.mirror_switch, false));
        setupSwitchView(R.id.siv_uvc, HomeConstant.uvc_switch, SPUtils.getInstance()
                .getBoolean(HomeConstant.uvc_switch, false));
        setupSwitchView(R.id.siv_osd, HomeConstant.osd_switch, SPUtils.getInstance()
                .getBoolean(HomeConstant.osd_switch, true));
    }

    private void setupSwitchView(int viewId, String spKey, boolean isChecked) {
        SwitchItemView switchView = findViewById(viewId);
        switchView.setSpKey(spKey);
        switchView.setChecked(isChecked);
        // The listener stores the new state under the key it receives, which is the key set
        // through setSpKey above; the toast tells the user the change takes effect later.
        switchView.setOnSwitchClickListener((key, newState) -> {
            SPUtils.getInstance()
                    .put(key, newState);
            ToastUtil.showToast(this, R.string.switch_tips);
        });
    }

    private void initGlasses() {
        XREALManager.getInstance()
                .setIGlassesStatus(status -> {
                    LogControl.d("status=" + status);
                    mTv_restart.setVisibility(View.GONE);
                    switch (status) {
                        case hasOta:
                            // Opened with the true flag, unlike the manual update check further
                            // down, which uses the no-argument constructor.
                            OtaConfirmFragment otaConfirmFragment = new OtaConfirmFragment(true);
                            otaConfirmFragment.showThis(HomeActivity.this.getSupportFragmentManager());
                            break;
                        case otaRunning:
                            ToastUtil.showToast(this, R.string.ota_ready_update_close_sdk);
                            mTv_status.setText(R.string.ota_ready_update_close_sdk);
                            mIv_status.setImageResource(R.drawable.status_sdk_failed);
                            break;

                        case runPermission:// 运行时权限 没有获取到
                            DialogLoading.get()
                                    .hideLoading();
                            mTv_status.setText(R.string.app_permission_denied);
                            mIv_status.setImageResource(R.drawable.status_sdk_failed);
                            break;
                        case usbPermission:
                            DialogLoading.get()
                                    .hideLoading();
                            mTv_status.setText(R.string.usb_permission_denied);
                            mIv_status.setImageResource(R.drawable.status_sdk_failed);
                            break;
                        case sdkSuccess:
                            DialogLoading.get()
                                    .hideLoading();
                            // The mirror switch is read when the status arrives, so a toggle made
                            // earlier applies to the next successful connection.
                            boolean isMirror = SPUtils.getInstance()
                                    .getBoolean(HomeConstant.mirror_switch, false);
                            if (isMirror) {
                                ToastUtil.showToast(this, R.string.sdk_success_mirror);
                                mTv_status.setText(R.string.sdk_success_mirror);
                            } else {
                                ToastUtil.showToast(this, R.string.sdk_success);
                                mTv_status.setText(R.string.sdk_success);
                                mTv_restart.setVisibility(View.VISIBLE);
                            }
                            mIv_status.setImageResource(R.drawable.status_sdk_success);
                            // The firmware text is refreshed only on success; disconnect leaves it
                            // as it was and just logs it.
                            mTvFmVersion.setText(getFmVersion(XREALManager.getInstance()
                                    .getGlassesUIFw()));
                            break;
                        case sdkFailed:
                            DialogLoading.get()
                                    .hideLoading();
                            ToastUtil.showToast(this, R.string.sdk_failed);
                            mTv_status.setText(R.string.sdk_failed);
                            mIv_status.setImageResource(R.drawable.status_sdk_failed);
                            break;
                        case disconnect:
                            DialogLoading.get()
                                    .hideLoading();
                            ToastUtil.showToast(this, R.string.please_plug_in_glasses);
                            mTv_status.setText(R.string.please_plug_in_glasses);
                            mIv_status.setImageResource(R.drawable.status_normal);
                            LogControl.d("fw_info=" + mTvFmVersion.getText());
                            break;
                        case connect:
                        // Both only show the loading dialog; every later status except otaRunning,
                        // hasOta and mrAppNotInstalled hides it again.
                        case displayAdd:
                            DialogLoading.get()
                                    .showLoading();
                            break;
                        case mrAppNotInstalled:
                            ToastUtil.showToast(this, R.string.auto_failed_mr_app_uninstall);
                            mTv_status.setText(R.string.auto_failed_mr_app_uninstall);
                            mIv_status.setImageResource(R.drawable.status_sdk_failed);
                            break;

                        default:
                            break;
                    }
                });
        XREALManager.getInstance()
                .setIResultCallback(result -> {
                    // Map the result code to the error text shown on the page
                    runOnUiThread(() -> {
                        // Codes 2, 3 and 9 share one message, 4 clears the error line, and any
                        // other code (7, 11 and so on) leaves the current text unchanged.
                        switch (result) {
                            case 1:
                                mTv_Error.setText(R.string.error1);
                                break;
                            case 2:
                            case 3:
                            case 9:
                                mTv_Error.setText(R.string.error2);
                                break;
                            case 4:
                                mTv_Error.setText("");
                                break;
                            case 5:
                                mTv_Error.setText(R.string.error5);
                                break;
                            case 6:
                                mTv_Error.setText(R.string.error6);
                                break;
                            case 8:
                                mTv_Error.setText(R.string.error8);
                                break;
                            case 10:
                                mTv_Error.setText(R.string.error10);
                                break;
                            default:
                                break;
                        }
                    });
                });
    }

    private ImageView mIv_status;
    private TextView mTv_status;
    private TextView mTv_Error;
    private ImageView mIv_fm_update;
    private SelectAppFragment mSelectAppFragment;
    private TextView mTv60;
    private TextView mTv72;
    private TextView mTv90;
    private PackageManager mPackageManager;
    private ImageView mIv_icon;
    private TextView mTv_name;
    private TextView mTv_pkg_name;
    /**
     * Relaunch button: shown only after a successful non-mirror connection; tapping it asks the
     * manager to open the 3D app again.
     */
    private TextView mTv_restart;

    private void iniSelectApp() {
        View llAddApp = findViewById(R.id.ll_add_app);
        View llSelectApp = findViewById(R.id.ll_select_app);

        View iv_delete = findViewById(R.id.iv_delete);
        iv_delete.setVisibility(View.VISIBLE);
        mTv_restart = findViewById(R.id.tv_restart);
        mTv_restart.setOnClickListener(v -> XREALManager.getInstance()
                .goMRApp());
        mTv_restart.setVisibility(View.GONE);
        mIv_icon = findViewById(R.id.iv_icon);
        mTv_name = findViewById(R.id.tv_name);
        mTv_pkg_name = findViewById(R.id.tv_pkg_name);
        // An empty saved name means no app is chosen; the delete button below writes "" to reach
        // that state.
        String savePkgName = SPUtils.getInstance()
                .getString(DevConstant.SAVE_MR_PKG_NAME);
        LogControl.d("savePkgName=" + savePkgName);
        if (!TextUtils.isEmpty(savePkgName)) {
            // A saved package that is no longer installed returns null, so the selected-app card
            // stays hidden even though the name is still stored.
            PackageInfo packageInfo = MRAppHelper.getPackageInfo(this, savePkgName);
            LogControl.d(" packageInfo=" + packageInfo);
            if (packageInfo != null) {
                llAddApp.setVisibility(View.GONE);
                llSelectApp.setVisibility(View.VISIBLE);
                mIv_icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(mPackageManager));
                mTv_name.setText(packageInfo.applicationInfo.loadLabel(mPackageManager));
                mTv_pkg_name.setText(packageInfo.packageName);
            }
        }
        iv_delete.setOnClickListener(v -> {
            llAddApp.setVisibility(View.VISIBLE);
            llSelectApp.setVisibility(View.GONE);
            // Only the stored name is cleared; the icon and labels keep their old values until a
            // new app is picked.
            SPUtils.getInstance()
                    .put(DevConstant.SAVE_MR_PKG_NAME, "");
        });
        mSelectAppFragment = new SelectAppFragment();
        // Picking an app saves its package name and fills the card right away, so it survives a
        // restart without a new lookup.
        mSelectAppFragment.setOnAppItemClickListener(packageInfo -> {
            SPUtils.getInstance()
                    .put(DevConstant.SAVE_MR_PKG_NAME, packageInfo.packageName);
            llAddApp.setVisibility(View.GONE);
            llSelectApp.setVisibility(View.VISIBLE);
            mIv_icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(mPackageManager));
            mTv_name.setText(packageInfo.applicationInfo.loadLabel(mPackageManager));
            mTv_pkg_name.setText(packageInfo.packageName);
        });
        llAddApp.setOnClickListener(v -> {
            // Both cards open the same fragment instance over the whole content area; the back
            // stack entry lets Back close it.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mSelectAppFragment)
                    .addToBackStack(null)
                    .commit();
        });
        llSelectApp.setOnClickListener(v -> {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mSelectAppFragment)
                    .addToBackStack(null)
                    .commit();
        });
    }

    // 初始化 刷新率
    @SuppressLint("CheckResult")
    private void initFps() {
        mTv60 = findViewById(R.id.iv_60hz);
        mTv72 = findViewById(R.id.iv_72hz);
        mTv90 = findViewById(R.id.iv_90hz);
        // Values below 60 leave all three buttons unhighlighted, as does any value other than 60,
        // 72 or 90, because changeFps ignores it.
        int saveFps = SPUtils.getInstance()
                .getInt(DevConstant.REFRESH_RATE);
        if (saveFps >= 60) {
            changeFps(saveFps);
        }

        mTv60.setOnClickListener(v -> {
            // saveFps is captured once in onCreate, so all three handlers log the rate that was
            // saved when the screen was created, not the latest choice.
            LogControl.d(" saveFps=" + saveFps);
            SPUtils.getInstance()
                    .put(DevConstant.REFRESH_RATE, 60);
            changeFps(60);
            ToastUtil.showToast(this, R.string.change_refresh_rate_tips);
        });
        mTv72.setOnClickListener(v -> {
            LogControl.d(" saveFps=" + saveFps);
            SPUtils.getInstance()
                    .put(DevConstant.REFRESH_RATE, 72);
            changeFps(72);
            ToastUtil.showToast(this, R.string.change_refresh_rate_tips);
        });
        mTv90.setOnClickListener(v -> {
            LogControl.d(" saveFps=" + saveFps);
            SPUtils.getInstance()
                    .put(DevConstant.REFRESH_RATE, 90);
            changeFps(90);
            ToastUtil.showToast(this, R.string.change_refresh_rate_tips);
        });
    }

    /**
     * Highlights exactly one of the three buttons with the selected background and white text; for
     * any other value, e.g. 75, nothing changes.
     */
    private void changeFps(int selectFps) {
        if (selectFps == 60) {
            mTv60.setBackgroundResource(R.drawable.select_bg);
            mTv72.setBackgroundResource(R.drawable.unselect_bg);
            mTv90.setBackgroundResource(R.drawable.unselect_bg);
            mTv60.setTextColor(ContextCompat.getColor(this, R.color.white));
            mTv72.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
            mTv90.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
        } else if (selectFps == 72) {
            mTv60.setBackgroundResource(R.drawable.unselect_bg);
            mTv72.setBackgroundResource(R.drawable.select_bg);
            mTv90.setBackgroundResource(R.drawable.unselect_bg);
            mTv60.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
            mTv72.setTextColor(ContextCompat.getColor(this, R.color.white));
            mTv90.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
        } else if (selectFps == 90) {
            mTv60.setBackgroundResource(R.drawable.unselect_bg);
            mTv72.setBackgroundResource(R.drawable.unselect_bg);
            mTv90.setBackgroundResource(R.drawable.select_bg);
            mTv60.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
            mTv72.setTextColor(ContextCompat.getColor(this, R.color.tv_home_sub_color));
            mTv90.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    @Override
    public Resources getResources() {
        // Applies a default Configuration on every call, which resets the font scale to 1, so text
        // size here ignores the system font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private TextView mTvFmVersion;

    /**
     * Null or empty gives "Current Version： " with nothing after the full-width colon, which is
     * also the text shown before any glasses connect.
     */
    public String getFmVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            version = "";
        }
        LogControl.d(" fw info=" + version);
        return "Current Version\uff1a " + version;
    }

    private void initOtaData() {
        mTvFmVersion = findViewById(R.id.tv_fm_version);
        mTvFmVersion.setText(getFmVersion(null));
        mIv_fm_update = findViewById(R.id.iv_fm_update);
        // The update icon starts hidden; its click handler runs only after it is made visible.
        mIv_fm_update.setVisibility(View.GONE);
        mIv_fm_update.setOnClickListener(v -> {
            int glassesType = XREALManager.getInstance()
                    .getGlassesType();
            // A negative glasses type is treated as no glasses connected, so the check is refused
            // with a plug-in prompt.
            if (glassesType < 0) {
                ToastUtil.showToast(this, R.string.please_plug_in_glasses);
                return;
            }

            XREALManager.getInstance()
                    .getOtaNum(true, (result) -> {
                        // A result of 0 means the firmware is current; any other value opens the
                        // update confirmation.
                        if (result == 0) {
                            ToastUtil.showToast(this, R.string.ota_fm_latest);
                        } else {
                            OtaConfirmFragment otaConfirmFragment = new OtaConfirmFragment();
                            otaConfirmFragment.showThis(HomeActivity.this.getSupportFragmentManager());
                        }

                    });
        });
    }

    private void initBarColor() {
        LogControl.d(getClass().getSimpleName(), "onCreate");
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置导航栏颜色为白色
        int navigationBarColor = getColor(R.color.white);
        getWindow().setNavigationBarColor(navigationBarColor);;
        // 设置状态栏颜色为白色
        int statusColor = getColor(R.color.white);;
        getWindow().setStatusBarColor(statusColor);

        // 根据背景色的亮度动态设置状态栏和导航栏样式
        int flags = Integer.MAX_VALUE;
        // A luminance of at least 0.5 needs dark icons; white has a luminance of 1.0, so with both
        // bars white both light-bar flags end up combined.
        if (ColorUtils.calculateLuminance(statusColor) >= 0.5) {
            // 设置状态栏为深色图标
            flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (ColorUtils.calculateLuminance(navigationBarColor) >= 0.5) {
            // 设置导航栏为深色图标
            if (flags != Integer.MAX_VALUE) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        if (flags != Integer.MAX_VALUE) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } else {
            // Used only when both bar colors are dark, so neither light flag applies.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogControl.d();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogControl.d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogControl.d();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        LogControl.d(action);
        // Status is read before the action check and logged for every intent, including ones that
        // are not USB attach events.
        IGlassesStatus.Status status = XREALManager.getInstance()
                .getStatus();
        LogControl.d(status);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            LogControl.d(" usb attach");
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                LogControl.d("glassReceiver: plug in  usbDevice == null");
                return;
            }
            int productID = usbDevice.getProductId();
            int vendorID = usbDevice.getVendorId();
            LogControl.d(" productID=" + productID + " vendorID=" + vendorID);
            // Only the device whose vendor and product IDs both match is handled; other USB
            // devices are ignored.
            if (productID == USBVendorProductID.USB_RGB_PID && vendorID == USBVendorProductID.USB_RGB_VID) {
                // 眼镜 sdk 成功
                if (status == IGlassesStatus.Status.sdkSuccess) {
                    XREALManager.getInstance()
                            .goMRApp();
                }
            }
        }
    }
}
