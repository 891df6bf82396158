package com.twilio.video;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String TWILIO_VIDEO_ANDROID_LIBRARY = "twilio_video_android_so";
  public static final String VERSION_NAME = "7.1.2";
  public static final String LIBRARY_PACKAGE_NAME = "com.twilio.video";
}
