package com.beltetec.glassescontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.beltetec.glassescontrol";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.1.2.20260626155612";
  // Field from default config.
  public static final String sdkVersion = "3.1.2.20260626155612-android";
  public static final Boolean showOta = false;
  public static final String otaVersion = "evapro_1.93";
  public static final String impl_info = "[brireVia=3.1.2.20260626155612-android, config=xxg, time=2026-0626-1559]";
}
