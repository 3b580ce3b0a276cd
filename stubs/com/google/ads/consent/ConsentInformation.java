// Stand-in for the ads consent SDK's consent store (the SDK can't be had here): keeps the status
// in the app's shared preferences; with no location service the user's location is unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on every call, unlike the SDK's one shared instance.
        return new ConsentInformation(context.getApplicationContext());
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    /** Whether the user is in the EEA or the location is unknown; it is never known here. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
