package evvinor.android.roboshield;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "evvinor.android.roboshield";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "2.1.4";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
