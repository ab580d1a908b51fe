package com.eltarix.smpwifi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String LIBRARY_PACKAGE_NAME = "com.eltarix.smpwifi";
  public final static String BUILD_TYPE = "release";
}
