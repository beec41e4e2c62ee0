package com.lorrirex.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrirex.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "envProd";
  public static final int VERSION_CODE = 22091518;
  public static final String VERSION_NAME = "0.1.16";
  public static final String PAYMENT_KEY = "YOUR_PAYMENT_KEY";
}
