package com.jaldebex.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jaldebex.mobile.beta";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "beta";
  public static final String UPDATE_MANIFEST = "https://download.vendor.example/m/keepsake/android?channel=beta";
  public static final int VERSION_CODE = 100009;
  public static final String VERSION_NAME = "0.3.15-beta.9";
}
