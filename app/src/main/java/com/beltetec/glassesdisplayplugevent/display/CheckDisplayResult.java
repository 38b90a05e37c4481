/*
 * Holds the result of a display check: a glasses type, a width and height in pixels, and the HDMI
 * Display object, each filled in through its setter. Until they are set, the type is -1, the size
 * is 0 by 0 and the display is null.
 */
package com.beltetec.glassesdisplayplugevent.display;

import android.view.Display;

public class CheckDisplayResult {
    /** 眼镜型号 */
    private int glassesType = -1;
    /** 眼镜宽度. */
    private int width = 0;
    /** 眼镜高度. */
    private int height = 0;

    private Display mHdmiDisplay;

    public CheckDisplayResult() {
    }

    public int getGlassesType() {
        return glassesType;
    }

    public void setGlassesType(int glassesType) {
        this.glassesType = glassesType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Display getHdmiDisplay() {
        return mHdmiDisplay;
    }

    public void setHdmiDisplay(Display hdmiDisplay) {
        mHdmiDisplay = hdmiDisplay;
    }

    @Override
    public String toString() {
        // Prints only the three int fields and leaves the Display reference out of the text.
        return "CheckDisplayResult{" +
                "glassesType=" + glassesType +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
