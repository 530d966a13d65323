package io.dallenia.commit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.dallenia.commit";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0-beta.7";
  public static final int VERSION_CODE = 8;
}
