package com.qualcomm.qti.libraries.ble;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.qualcomm.qti.libraries.ble";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String APPLICATION_ID = "com.qualcomm.qti.libraries.ble";
  public static final int VERSION_CODE = 1002000;
  public static final String VERSION_NAME = "1.2.0";
}
