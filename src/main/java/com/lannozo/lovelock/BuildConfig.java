package com.lannozo.lovelock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.viippa.viippa";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "viippa";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0";
}
