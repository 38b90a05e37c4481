/*
 * Builds a developer-options screen with two switches whose states are read from and written to
 * SPUtils under DevConstant keys. XREALManager reads these keys when the glasses connect and when
 * the SDK starts.
 */
package com.beltetec.glassescontrol.devoptions;

import com.beltetec.glassescontrol.base.BaseOLFragment;
import com.beltetec.glassescontrol.helper.DevConstant;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.logcontrol.LogControl;

public class DevOptionsFG extends BaseOLFragment {

    @Override
    public void addTitleBar(String name) {
        // The name argument is ignored, so the title is always this fixed text.
        super.addTitleBar("Dev-Options");
    }

    @Override
    public void initData() {
        boolean spDeviceLog = SPUtils.getInstance().getBoolean(DevConstant.GLASSES_DEVICE_LOG);
        LogControl.d("spDeviceLog=" + spDeviceLog);
        this.addSwitch("G series-log printing switch inside the glasses \nturned off by default. ", spDeviceLog, (compoundButton, b) -> {
            LogControl.d("isChecked=" + b);
            // The saved value is read only in XREALManager.goToSDK after the SDK starts, so a
            // change applies on the next SDK start.
            SPUtils.getInstance().put(DevConstant.GLASSES_DEVICE_LOG, b);
        });

        this.addLine();

        // The default of true matches the default XREALManager uses when it reads the same key, so
        // both agree while nothing is saved.
        boolean skipOta = SPUtils.getInstance().getBoolean(DevConstant.OTA_SKIP, true);
        LogControl.d("skipOta=" + skipOta);
        this.addSwitch("Whether to disable glasses ota \ndisabled by default.", skipOta, (compoundButton, b) -> {
            LogControl.d("isChecked=" + b);
            SPUtils.getInstance().put(DevConstant.OTA_SKIP, b);
        });

        this.addLine();
    }
}
