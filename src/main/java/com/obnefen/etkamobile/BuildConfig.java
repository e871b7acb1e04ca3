package com.obnefen.etkamobile;

/**
 * Automatic class generated as a part of gradle based build infrastructure.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.obnefen.etkamobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.0.7";
}
