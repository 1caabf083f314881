package ru.welrozo.rkmobwaiter4;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.welrozo.rkmobwaiter4";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 210708351;
  public static final String VERSION_NAME = "3.5.135";
}
