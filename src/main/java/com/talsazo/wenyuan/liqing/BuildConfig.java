package com.talsazo.wenyuan.liqing;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talsazo.wenyuan.liqing";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.8";
    public static final int VERSION_CODE = 1000008;
}
