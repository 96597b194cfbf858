package io.vallavik.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "io.vallavik.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0-SNAPSHOT";
}
