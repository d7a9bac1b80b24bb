package ru.zenvonex.prohodnaya;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.zenvonex.prohodnaya";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prohodnaya";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.16";
  public static final boolean ATTENDANCE = true;
  public static final String SERVER = "https://server.example";
}
