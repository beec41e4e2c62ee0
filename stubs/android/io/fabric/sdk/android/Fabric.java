/*
 * Stand-in for Fabric (a crash-report service's SDK, not served here, and with no service to
 * report to from this host): starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
