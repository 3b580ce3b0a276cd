// Stand-in for the ads consent SDK's consent status (the SDK can't be had here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
