/*
 * Stand-in for Crashlytics (a crash-report service's SDK, not served here, and with no service
 * to report to from this host): the kit given to Fabric.with; reporting an exception does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
    }
}
