package com.beltetec.glassesdisplayplugevent;

/**
 * Listener contracts registered through GlassesInitSetting. Display and HDMI listeners need init
 * to have run first, otherwise their registration is ignored.
 */
public interface IGlassesEvent {
  interface IDisplayEvent {
    /**
     * 当有Display连接时，会触发此方法
     *
     * @param displayId 当前Display的id
     * @param width     当前Display的width
     * @param height    当前Display的height
     */
    void onDisplayAdd(int displayId, int width, int height);

    /**
     * 当有Display断开连接时，会触发此方法
     *
     * @param displayId 当前Display的id
     * @param width     当前Display的width
     * @param height    当前Display的height
     */
    void onDisplayRemove(int displayId, int width, int height);
  }

  interface IHdmiEvent {
    /**
     * 当HDMI显示设备连接时，会触发此方法
     */
    void onHdmiAdd();

    /**
     * 当HDMI显示设备断开连接时，会触发此方法
     */
    void onHdmiRemove();
  }

  interface IUsbPlugEvent {
    /**
     * 当检测到USB插入时，会触发此方法
     *
     * @param glassesType 当前检测到的眼镜类型
     */
    void onPlugIn(int glassesType);

    /**
     * 当检测到USB拔出时，会触发此方法
     */
    void onPlugOut();
  }
}
