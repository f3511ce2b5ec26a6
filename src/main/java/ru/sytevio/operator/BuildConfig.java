package ru.sytevio.operator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.shlagbaum54.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.0.33";
  public static final String APP_DISTRIBUTION = "direct";
  public static final String OPERATOR_API_BASE = "https://operator.example";
}
