/*
 * Process-wide entry point for detecting glasses: it classifies the attached displays and the
 * glasses type, and passes listener registration on for USB plug, display and HDMI events. init
 * must run first with any context. It keeps the application context, fetches the DisplayManager,
 * builds the DisplayObserverHelper and starts the USB and thread helpers. USB registration goes
 * straight to UsbAttachDetachHelper.getInstance(), while display and HDMI registration depend on
 * the helper that init creates.
 */
package com.beltetec.glassesdisplayplugevent;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.display.CheckDisplayResult;
import com.beltetec.glassesdisplayplugevent.display.DisplayModel;
import com.beltetec.glassesdisplayplugevent.display.DisplayObserverHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesType;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.glassesdisplayplugevent.plug.UsbAttachDetachHelper;
import com.beltetec.logcontrol.LogControl;

public class GlassesInitSetting {

  /**
   * volatile lets the double-checked locking in getInstance hand out only a fully built instance.
   */
  private volatile static GlassesInitSetting sInstance = null;
  private DisplayManager mDisplayManager;
  private DisplayObserverHelper mDisplayObserverHelper;
  /**
   * Set on the first init call; later calls log and return at once.
   */
  private boolean isInit = false;
  private Context mContext;

  private GlassesInitSetting() {
  }

  public static GlassesInitSetting getInstance() {
    if (sInstance == null) {
      synchronized (GlassesInitSetting.class) {
        if (sInstance == null) {
          sInstance = new GlassesInitSetting();
        }
      }
    }
    return sInstance;
  }

  public void init(Context context) {
    if (isInit) {
      LogControl.d(" init has been called");
      return;
    }
    isInit = true;
    LogControl.d("context=", context);
    // Keeping the application context avoids holding an Activity beyond its lifetime.
    mContext = context.getApplicationContext();
    mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
    mDisplayObserverHelper = new DisplayObserverHelper(mContext);
    UsbAttachDetachHelper.init(mContext);
    // The return value is discarded; the call is made only for what get() sets up.
    GlassesThreadHelper.get();
  }

  public Context getContext() {
    return mContext;
  }

  /**
   * 获取当前眼镜类型
   *
   * @return 眼镜类型
   */
  public int checkGlassesType() {
    int result = GlassesTypeUtil.checkGlassesType();
    LogControl.d("result=", result);
    return result;
  }

  public boolean isHSeriesGlasses10_11() {
    int glassesType = checkGlassesType();
    LogControl.d("glassesType=", glassesType);
    return glassesType == 10 || glassesType == 11;
  }

  /**
   * Gives the same answer as isEthernetSeriesGlasses, since both names share one rule.
   */
  public boolean isGSeriesGlasses() {
    return isEthernetSeriesGlasses();
  }

  /**
   * Any detected type outside 1–5, 10–19 and 1001 counts. For example, 7 gives true, 12 gives
   * false, and NO_GLASSES gives false.
   */
  public boolean isEthernetSeriesGlasses() {
    int glassesType = checkGlassesType();
    LogControl.d("glassesType=", glassesType);
    boolean isEthernet = glassesType != GlassesType.NO_GLASSES;
    if ((glassesType >= 1 && glassesType <= 5) ||
        (glassesType >= 10 && glassesType <= 19))
      isEthernet = false;
    if (glassesType == 1001)
      isEthernet = false;

    LogControl.d("isEthernet = ", isEthernet);
    return isEthernet;
  }

  public boolean isOtherXREALGlasses() {
    boolean result = GlassesTypeUtil.isOtherXREALGlasses();
    LogControl.d("result=", result);
    return result;
  }

  /**
   * 查找当前连接的XREAL显示设备及其信息
   *
   * @return 检查结果，包含眼镜类型、Display以及宽高；未找到时为空结果
   */
  public CheckDisplayResult checkDisplayInfo() {
    // Returned unchanged when nothing matches, so callers get a default-filled result rather than
    // null.
    CheckDisplayResult checkDisplayResult = new CheckDisplayResult();
    if (mDisplayManager == null) {
      LogControl.d("mDisplayManager is null");
      return checkDisplayResult;
    }
    Display hdmiDisplay = null;
    DisplayModel displayModel = null;
    Display[] displays = mDisplayManager.getDisplays();
    // The first display whose DisplayModel reports a non-negative type wins; displayModel still
    // points at that match after break, and the setters below read from it.
    for (Display display : displays) {
      displayModel = new DisplayModel(display);
      int nrealDisplay = displayModel.getNrealDisplay();
      if (nrealDisplay >= 0) {
        hdmiDisplay = display;
        break;
      }
    }
    LogControl.d("current display=", hdmiDisplay);
    // No match, or an empty display list, returns the empty result. This check also stops the
    // setters below from reading a non-matching model.
    if (hdmiDisplay == null) {
      return checkDisplayResult;
    }
    checkDisplayResult.setGlassesType(displayModel.getNrealDisplay());
    checkDisplayResult.setHdmiDisplay(hdmiDisplay);
    checkDisplayResult.setWidth(displayModel.getWidth());
    checkDisplayResult.setHeight(displayModel.getHeight());
    return checkDisplayResult;
  }

  /**
   * 判断当前传入的display是不是XREAL的
   *
   * @param display 传入的Display对象
   * @return 是XREAL返回true，不是返回false
   */
  public boolean isXREALDisplay(Display display) {
    if (display == null) {
      LogControl.d(" display is null");
      return false;
    }
    DisplayModel displayModel = new DisplayModel(display);
    int xrealDisplay = displayModel.getNrealDisplay();
    LogControl.d("xrealDisplay=", xrealDisplay);
    // Applies the same non-negative rule as checkDisplayInfo to a single display.
    return xrealDisplay >= 0 ;
  }
  /**
   * 检查当前是否有HDMI显示设备
   *
   * @return 如果找到HDMI显示设备，则为true；否则为false
   */
  public boolean checkHdmi() {
    // Before init there is no DisplayManager, so the answer is false; otherwise the loop stops at
    // the first display that reports HDMI.
    if (mDisplayManager == null) {
      LogControl.d("mDisplayManager is null");
      return false;
    }
    boolean hasHdmi = false;
    Display[] displays = mDisplayManager.getDisplays();
    for (Display display : displays) {
      DisplayModel displayModel = new DisplayModel(display);
      boolean hdmiDisplay = displayModel.isHdmi();
      if (hdmiDisplay) {
        hasHdmi = true;
        break;
      }
    }
    LogControl.d("current check result hasHdmi=", hasHdmi);
    return hasHdmi;
  }

  public void registerIUsbPlugEvent(IGlassesEvent.IUsbPlugEvent iUsbPlugEvent) {
    // allUsbEvent defaults to false; what that flag filters is decided inside
    // UsbAttachDetachHelper.
    registerIUsbPlugEvent(false, iUsbPlugEvent);
  }

  public void registerIUsbPlugEvent(boolean allUsbEvent, IGlassesEvent.IUsbPlugEvent iUsbPlugEvent) {
    UsbAttachDetachHelper.getInstance().registerIUsbPlugEvent(allUsbEvent, iUsbPlugEvent);
  }

  public void unregisterIUsbPlugEvent(IGlassesEvent.IUsbPlugEvent iUsbPlugEvent) {
    UsbAttachDetachHelper.getInstance().unregisterIUsbPlugEvent(iUsbPlugEvent);
  }

  public void registerIDisplayEvent(IGlassesEvent.IDisplayEvent iDisplayEvent) {
    // Before init the helper is null and the listener is dropped with only a log line, so register
    // after init.
    if (mDisplayObserverHelper == null) {
      LogControl.d("mDisplayObserverHelper is null");
      return;
    }
    mDisplayObserverHelper.registerIDisplayEvent(iDisplayEvent);
  }

  public void unregisterIDisplayEvent(IGlassesEvent.IDisplayEvent iDisplayEvent) {
    // Same null guard, so an unregister call made before init does nothing.
    if (mDisplayObserverHelper == null) {
      LogControl.d("mDisplayObserverHelper is null");
      return;
    }
    mDisplayObserverHelper.unregisterIDisplayEvent(iDisplayEvent);
  }

  public void registerIHdmiEvent(IGlassesEvent.IHdmiEvent iHdmiEvent) {
    // HDMI listeners go to the same helper as display listeners and are dropped the same way
    // before init.
    if (mDisplayObserverHelper == null) {
      LogControl.d("mDisplayObserverHelper is null");
      return;
    }
    mDisplayObserverHelper.registerIHdmiEvent(iHdmiEvent);

  }

  public void unregisterIHdmiEvent(IGlassesEvent.IHdmiEvent iHdmiEvent) {
    if (mDisplayObserverHelper == null) {
      LogControl.d("mDisplayObserverHelper is null");
      return;
    }
    mDisplayObserverHelper.unregisterIHdmiEvent(iHdmiEvent);

  }
}
