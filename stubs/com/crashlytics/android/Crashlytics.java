// Stand-in for Crashlytics (crash reporting service, served by no registry here): a reported exception goes to the log with its stack.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Only logged here; Crashlytics records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
