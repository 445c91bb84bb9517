// Stand-in for firebase-crashlytics: logs and non-fatal errors go to the Android log (see README).
package com.google.firebase.crashlytics;

import android.util.Log;

/** Nothing is sent anywhere: both go to logcat under the tag "Crashlytics". */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }
    public void log(String message) { Log.i("Crashlytics", message); }
    public void recordException(Throwable throwable) { Log.w("Crashlytics", "non-fatal exception", throwable); }
}
