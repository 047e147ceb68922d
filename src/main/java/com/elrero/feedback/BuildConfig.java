package com.elrero.feedback;

/**
 * 自动生成的BuildConfig类
 *
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.elrero.feedback";
  public static final String BUILD_TYPE = "release";
  public static final int versionCode = 10020;
  public static final String versionName = "1.0.0.20";
}
