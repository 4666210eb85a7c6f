package com.lorlelia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorlelia.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 309;
  public static final String VERSION_NAME = "2.2.7";
  public static final String BASE_DIALING_URL = "https://hub.othertelco.example/api/turbodial/insertturboentry";
  public static final String BASE_URL = "https://webapi.telco.example/api/MobileApp";
}
