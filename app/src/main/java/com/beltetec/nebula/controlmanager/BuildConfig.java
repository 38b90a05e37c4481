package com.beltetec.nebula.controlmanager;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String LIBRARY_PACKAGE_NAME = "com.beltetec.nebula.controlmanager";

    public static final String BUILD_TYPE = "debug";
}
