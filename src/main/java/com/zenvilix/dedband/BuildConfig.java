package com.zenvilix.dedband;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvilix.dedband";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0.32";
  public static final int VERSION_CODE = 32;
  public static final String DEDBAND_UPLOAD_TOKEN = "YOUR_UPLOAD_TOKEN";
}
