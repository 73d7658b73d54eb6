/*
 * Enumerates preference keys, each constant mapping to a fixed string.
 */
package app.prefs;

public enum PrefKey {
    LAST_LOCATION_LAT("lastLocationLat"),
    LAST_LOCATION_LNG("lastLocationLng"),
    LAST_LOCATION_ACC("lastLocationAcc"),
    LAST_LOCATION_TIME("lastLocationTime"),
    DEVICE_TOKEN("deviceToken"),
    RECEIVED_TAG_BUNDLE_ID("receivedTagBundleId"),
    RECEIVED_MESSAGE("receivedMessage"),
    ACTIVITY_VISIBLE("activityVisible"),
    RECEIVED_IN_FOREGROUND("receivedInForeground"),
    APP_START_COUNTER("appStartCounter"),
    TIMESTAMP_LAST_APP_START("timestampLastAppStart"),
    IN_APP_REVIEW_SHOWN("inAppReviewShown");

    private final String value;

    PrefKey(String value) {
        this.value = value;
    }

    /**
     * Returns the camelCase string, which differs from name(), e.g. LAST_LOCATION_LAT gives
     * "lastLocationLat".
     */
    public String getValue() {
        return this.value;
    }
}
