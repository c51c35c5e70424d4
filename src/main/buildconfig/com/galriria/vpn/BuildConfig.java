package com.galriria.vpn;

/**
 * Build-time constants for the Galriria app.
 *
 * {@code SUBSCRIPTION_URL} is the subscription endpoint for server updates.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.galriria.vpn.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
    public static final String SUBSCRIPTION_URL = "${subscription.url}";
}
