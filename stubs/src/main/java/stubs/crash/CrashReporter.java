/*
 * Plain stand-in for the crash-report service, written for this project: no crash-report library
 * is served here. LoginActivity.checkForCrashes hands the activity to it; it only logs.
 */
package stubs.crash;

import android.app.Activity;
import android.util.Log;

/**
 * Crash-report hook. Nothing is collected or sent.
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    /**
     * Would look for crash reports left by an earlier run; here it only logs the activity.
     */
    public static void register(Activity activity) {
        Log.i(TAG, "register " + (activity == null ? "null" : activity.getClass().getName())
                + ": crash reporting is a stand-in, nothing is sent");
    }
}
