// Stand-in for lollipin's PinCompatActivity (com.github.omadahealth.lollipin), a plain PIN lock (see README).
package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * A screen guarded by the app lock: on resume it starts the lock activity when the lock is
 * enabled, a PIN is set, this screen is not ignored and the timeout since the last activity has
 * passed; on pause it records the last-active time.
 */
public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        lockIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null) {
            lock.setLastActiveMillis();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppLock lock = LockManager.getInstance().getAppLock();
        // Foreground idle time counts only when the lock is not limited to background time.
        if (lock != null && !lock.isOnlyBackgroundTimeout() && !lockIfNeeded()) {
            lock.setLastActiveMillis();
        }
    }

    private boolean lockIfNeeded() {
        LockManager manager = LockManager.getInstance();
        AppLock lock = manager.getAppLock();
        if (!manager.isAppLockEnabled() || lock == null || !lock.shouldLockScreen(this)) {
            return false;
        }
        Intent intent = new Intent(this, lock.getLockActivityClass());
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        return true;
    }
}
