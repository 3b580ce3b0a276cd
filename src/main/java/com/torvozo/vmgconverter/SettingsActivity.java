package com.torvozo.vmgconverter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences in xml/prefs; they are stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys in xml/prefs, such as pref_markread, are stored in the default shared preferences.
        addPreferencesFromResource(R.xml.prefs);
    }
}
