// Stand-in for the ads SDK's AdMob adapter class (the SDK can't be had here): only its class is
// used, as the key of an ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
