// Stand-in for the ad consent library's region codes (ads are not rebuilt; see README).
package quadelia.playwithdb.consent;

/**
 * Values for RegionConfig.setRegion; RegionConfig starts at DEBUG_GEOGRAPHY_DISABLED.
 */
public enum RegionCode {
    DEBUG_GEOGRAPHY_DISABLED, DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA
}
