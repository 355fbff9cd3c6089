package obberen.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "obberen.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 224;
  public static final String VERSION_NAME = "2.2.4";
  // Fields from build type: release
  public static final String OAK = "YOUR_OAK_KEY";
}
