package com.beltetec.apiservice;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.beltetec.apiservice";
  public static final String BUILD_TYPE = "debug";
}
