package com.pelbevia.hnsg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbevia.hnsg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 100100089;
  public static final String VERSION_NAME = "1.1.89";
  public static final String API_URL = "http://192.168.199.145:3000";
  public static final String APP_NAME = "河南施工";
  public static final String VERSIONCODE = "100100089";
  public static final String VERSIONNAME = "1.1.89";
}
