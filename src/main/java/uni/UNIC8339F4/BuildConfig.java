package uni.UNIC8339F4;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIC8339F4";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "43383333394634";
  public static final int VERSION_CODE = 1155;
  public static final String VERSION_NAME = "1.1.55";
}
