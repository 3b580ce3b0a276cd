package com.torvozo.vmgconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class VMGConverterApplication extends Application {

    /**
     * The separately sold unlock package; installed with this app's signature it lifts the import
     * limit and the ads.
     */
    static final String UNLOCK_PACKAGE = "com.torvozo.vmgconverter.unlock";

    private static VMGConverterApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance returns null until the application has been created.
        instance = this;
    }

    public static VMGConverterApplication getInstance() {
        return instance;
    }

    /**
     * The licence check: true only when the unlock package is installed and signed like this app.
     */
    static boolean hasMatchingSignature() {
        PackageManager pm = instance.getPackageManager();
        // checkSignatures gives SIGNATURE_MATCH only when both packages are installed and share
        // signatures, so a missing unlock package gives false.
        return pm.checkSignatures(instance.getPackageName(), UNLOCK_PACKAGE) == PackageManager.SIGNATURE_MATCH;
    }

    static void openPlayStore(Activity activity) {
        // Opens the store page of the unlock package through a market: link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UNLOCK_PACKAGE)));
    }

    /**
     * Asks whether ads may be personalised and keeps the answer as the consent status.
     */
    static void showConsentForm(final Activity activity) {
        final ConsentInformation consent = ConsentInformation.getInstance(activity);
        // Dismissing the dialog without pressing a button leaves the stored consent status
        // unchanged.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    }
                })
                .show();
    }
}
