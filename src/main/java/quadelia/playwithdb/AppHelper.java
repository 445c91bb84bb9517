package quadelia.playwithdb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import quadelia.playwithdb.screens.PremiumActivity;

/** Helpers the screens share. */
public class AppHelper {

    /** Opens the pricing pages for a gated feature; the feature name is the page's selectedPlan. */
    public static void showPremiumDialog(Activity activity, String feature) {
        activity.startActivity(new Intent(activity, PremiumActivity.class).putExtra(PremiumActivity.EXTRA_FEATURE, feature));
    }

    /**
     * True when no folder is saved under key in "settings": the folder picker is then opened, its
     * answer coming back to the activity as request 112.
     */
    public static boolean checkStorageUriMissing(Activity activity, String key) {
        // A missing key reads as "" through the default, so it counts the same as a saved empty
        // value.
        if (!activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, "").isEmpty()) {
            return false;
        }
        // Only the picker is started here; the caller saves the result in its onActivityResult for
        // request 112.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 112);
        return true;
    }

    /** Keeps access to the picked folder, saves its URI under key and returns it. */
    public static String saveStorageUri(Intent data, SharedPreferences preferences, String key, Activity activity) {
        Uri uri = data.getData();
        // Without a persisted grant, access to the picked tree ends when the process does; the
        // saved URI would then no longer open.
        activity.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        preferences.edit().putString(key, uri.toString()).apply();
        return uri.toString();
    }
}
