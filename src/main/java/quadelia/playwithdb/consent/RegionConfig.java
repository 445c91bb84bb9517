// Stand-in for the ad consent library's region setting (ads are not rebuilt; see README).
package quadelia.playwithdb.consent;

import android.content.Context;

public class RegionConfig {
    private static RegionConfig instance;
    private RegionCode region = RegionCode.DEBUG_GEOGRAPHY_DISABLED;

    /**
     * Creates the one shared instance on first call; synchronized so two first calls cannot create
     * two.
     */
    public static synchronized RegionConfig getInstance(Context context) {
        if (instance == null) instance = new RegionConfig();
        return instance;
    }

    public void setRegion(RegionCode region) {
        this.region = region;
    }
}
