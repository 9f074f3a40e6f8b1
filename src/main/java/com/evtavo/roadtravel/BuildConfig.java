package com.evtavo.roadtravel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtavo.roadtravel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10401;
  public static final String VERSION_NAME = "1.4.1";
}
