package uptv.team.uptvplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uptv.team.uptvplayer";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 32;

  public static final String VERSION_NAME = "12.0";

}
