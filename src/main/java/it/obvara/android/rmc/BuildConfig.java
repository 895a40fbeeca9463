package it.obvara.android.rmc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "it.obvara.android.rmc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 80109001;
  public static final String VERSION_NAME = "8.1.9";
  public static final String API_ENDPOINT = "https://www.station.example";
  public static final String API_APP = "ws_apps_rmc";
  public static final String CONFIG_APP_ID = "it.obvara.android.rmc";
  public static final String CONFIG_ENV = "rmc";
  public static final String CONFIG_RMC_CALL_NUMBER = "390200000000";
  public static final String CONFIG_RMC_EMAIL = "contact@station.example";
  public static final String CONFIG_RMC_SMS_NUMBER = "393400000000";
}
