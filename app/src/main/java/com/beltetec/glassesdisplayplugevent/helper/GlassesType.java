/*
 * Integer codes for glasses models returned by GlassesTypeUtil, where NO_GLASSES (-1) means no
 * recognised device and 1002 marks glasses with a custom VID/PID.
 */
package com.beltetec.glassesdisplayplugevent.helper;

public interface GlassesType {
    int NO_GLASSES = -1;
    int GLASSES_1 = 1;
    int GLASSES_2 = 2;
    int GLASSES_3 = 3;
    int GLASSES_4 = 4;
    int GLASSES_5 = 5;
    int GLASSES_6 = 6;
    int GLASSES_7 = 7;
    int GLASSES_8 = 8;
    int GLASSES_9 = 9;

    int GLASSES_10 = 10;

    int GLASSES_11 = 11;
    // 自定义 VID/PID 的眼镜
    int GLASSES_1002 = 1002;

}
