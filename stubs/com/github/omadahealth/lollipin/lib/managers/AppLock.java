// Stand-in for lollipin's AppLock (com.github.omadahealth.lollipin), a plain PIN lock (see README).
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * The PIN and the lock policy. The PIN is kept only as a salted SHA-256 hash in the
 * SharedPreferences file {@value #PREFS}; the last-active time is kept there too, so a new process
 * still honours the timeout.
 */
public class AppLock {
    /** Intent extra of {@link AppLockActivity}: one of the type constants below. */
    public static final String EXTRA_TYPE = "type";
    /** Set a new PIN (entered twice). */
    public static final int ENABLE_PINLOCK = 0;
    /** Ask for the PIN and finish when it matches. */
    public static final int UNLOCK_PIN = 4;

    static final String PREFS = "lollipin_prefs";
    private static final String KEY_HASH = "PASSCODE_HASH";
    private static final String KEY_SALT = "PASSCODE_SALT";
    private static final String KEY_LAST_ACTIVE = "LAST_ACTIVE_MILLIS";

    private final SharedPreferences prefs;
    private final Set<String> ignoredActivities = new HashSet<>();
    private final Class<? extends AppLockActivity> lockActivityClass;
    private long timeout = 10000L;
    private boolean onlyBackgroundTimeout;
    /** Set once a lock screen was asked for; only a right PIN clears it. */
    private boolean locked;
    /** SystemClock.elapsedRealtime() of the last activity in this process (-1: none yet). */
    private long lastActiveElapsed = -1L;

    AppLock(Context context, Class<? extends AppLockActivity> lockActivityClass) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.lockActivityClass = lockActivityClass;
    }

    public Class<? extends AppLockActivity> getLockActivityClass() { return lockActivityClass; }

    /** Screens of this class never ask for the PIN. */
    public void addIgnoredActivity(Class<?> clazz) { ignoredActivities.add(clazz.getName()); }

    /** Milliseconds away after which the PIN is asked again. */
    public void setTimeout(long timeout) { this.timeout = timeout; }

    /**
     * true: only the time spent away from the app (since the last pause) counts toward the
     * timeout. false: idle time in the foreground counts too, so a touch after the timeout locks.
     */
    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) { this.onlyBackgroundTimeout = onlyBackgroundTimeout; }

    public boolean isOnlyBackgroundTimeout() { return onlyBackgroundTimeout; }

    /** Records now as the last moment the user was in the app. */
    public void setLastActiveMillis() {
        lastActiveElapsed = SystemClock.elapsedRealtime();
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
    }

    /** Wall-clock time of the last activity (0: never). */
    public long getLastActiveMillis() { return prefs.getLong(KEY_LAST_ACTIVE, 0L); }

    public boolean isPasscodeSet() { return prefs.contains(KEY_HASH); }

    /** Stores the PIN's hash; null or empty removes the PIN. Returns true when stored. */
    public boolean setPasscode(String passcode) {
        if (passcode == null || passcode.isEmpty()) {
            prefs.edit().remove(KEY_HASH).remove(KEY_SALT).apply();
            return true;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = toHex(salt);
        prefs.edit().putString(KEY_SALT, saltHex).putString(KEY_HASH, hash(saltHex, passcode)).apply();
        locked = false;
        setLastActiveMillis();
        return true;
    }

    public boolean checkPasscode(String passcode) {
        String stored = prefs.getString(KEY_HASH, null);
        if (stored == null || passcode == null) return false;
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII),
                hash(prefs.getString(KEY_SALT, ""), passcode).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Stand-in helper for PinCompatActivity: true when {@code activity} must show the lock screen
     * now (lock enabled with a PIN, screen not ignored, and already locked or away longer than the
     * timeout). A true answer marks the app locked until {@link #unlock()}.
     */
    public boolean shouldLockScreen(Activity activity) {
        if (lockActivityClass == null || !isPasscodeSet() || activity instanceof AppLockActivity
                || ignoredActivities.contains(activity.getClass().getName())) {
            return false;
        }
        if (!locked) {
            // In this process the monotonic clock decides; a new process uses the stored wall time.
            long last = getLastActiveMillis();
            long away = lastActiveElapsed >= 0 ? SystemClock.elapsedRealtime() - lastActiveElapsed
                    : (last == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - last);
            locked = away > timeout;
        }
        return locked;
    }

    /** Called after a right PIN: clears the locked state and restarts the timeout. */
    public void unlock() {
        locked = false;
        setLastActiveMillis();
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
