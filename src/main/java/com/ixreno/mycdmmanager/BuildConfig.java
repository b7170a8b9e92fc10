package com.ixreno.mycdmmanager;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.ixreno.mycdmmanager";
  public static final String BUILD_TYPE = "release";
}
