package com.fenrilix.leyou.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenrilix.leyou.google";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3810000;
  public static final String VERSION_NAME = "3.8.1.0";
}
