// Stand-in for Fabric (crash reporting SDK, served by no registry here): starting the kits.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric.with ignores its context and kits here, unlike Fabric, which initializes each kit.
 */
public class Fabric {
    // The kits here need no set-up: Crashlytics writes each reported exception straight to the log.
    public static void with(Context context, Kit... kits) {
    }
}
