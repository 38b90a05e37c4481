/*
 * Source-only int constants naming four display modes: one 2D mode and three 3D modes with
 * differing resolution and refresh rate.
 */
package com.beltetec.glasses.servicesdk.type;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Glasses2D3D {
    int DEFAULT_2D_1080 = 1;
    int GLASSES_3D_540_120_HZ = 2;
    int DEFAULT_3D_1080_60_HZ = 3;
    int GLASSES_3D_1080_72_HZ = 4;
}
