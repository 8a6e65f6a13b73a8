package gr.lorranex.proof;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "gr.lorranex.proof";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 16;

  public static final String VERSION_NAME = "1.3.3-private-invites";

  // Field from default config.
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";

  // Field from default config.
  public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";

  // Field from default config.
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";

  // Field from default config.
  public static final String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
}
