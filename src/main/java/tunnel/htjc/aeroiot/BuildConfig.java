package tunnel.htjc.aeroiot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tunnel.htjc.aeroiot";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_APP_KEY";
  public static final int VERSION_CODE = 323;
  public static final String VERSION_NAME = "323";
}
