/*
 * Source-only int constants naming three client modes, numbered from zero with the full client as
 * one.
 */
package com.beltetec.glasses.servicesdk.type;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SdkMode {
    int TINY_CLIENT = 0;
    int DEFAULT_FULL_CLIENT = 1;
    int QVR_CLIENT = 2;
}
