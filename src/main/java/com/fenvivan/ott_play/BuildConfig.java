package com.fenvivan.ott_play;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ott_play.vlc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vlc";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.45(vlc)";
}
