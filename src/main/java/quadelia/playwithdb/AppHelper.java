package quadelia.playwithdb;

import android.app.Activity;
import android.content.Intent;

import quadelia.playwithdb.screens.PremiumActivity;

/** Helpers the screens share. */
public class AppHelper {

    /** Opens the pricing pages for a gated feature; the feature name is the page's selectedPlan. */
    public static void showPremiumDialog(Activity activity, String feature) {
        activity.startActivity(new Intent(activity, PremiumActivity.class).putExtra(PremiumActivity.EXTRA_FEATURE, feature));
    }
}
