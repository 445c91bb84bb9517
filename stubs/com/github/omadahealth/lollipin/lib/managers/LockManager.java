// Stand-in for lollipin's LockManager (com.github.omadahealth.lollipin), a plain PIN lock (see README).
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/** Process-wide entry point: holds the one {@link AppLock} once the lock is enabled. */
public class LockManager {
    private static LockManager instance;

    private AppLock appLock;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /** Turns the lock on; {@code activityClass} is the screen started to ask for the PIN. */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        // A new lock each time, so it reads the current application's preferences.
        appLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    public boolean isAppLockEnabled() {
        return appLock != null;
    }

    /** The lock set up by {@link #enableAppLock}, or null while the lock is not enabled. */
    public AppLock getAppLock() {
        return appLock;
    }
}
