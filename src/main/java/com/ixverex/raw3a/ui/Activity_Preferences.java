/*
 * Shows the preference screen from R.xml.preferences, stored in the wallpapers preference file,
 * and keeps the application's analytics opt-out in step with the analytics_accept setting.
 */
package com.ixverex.raw3a.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.R;

public class Activity_Preferences extends Activity {
    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The fragment fills the activity's content view, so no layout is set.
        fragmentTransaction.replace(android.R.id.content, new PreferencesFragment());
        fragmentTransaction.commit();
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public static class PreferencesFragment extends PreferenceFragment {
        private SharedPreferences preferences;
        /**
         * Kept in a field because SharedPreferences holds change listeners only weakly; without
         * this reference the listener could be garbage-collected.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager preferenceManager = getPreferenceManager();
            // Must be set before addPreferencesFromResource so the preferences read and write the
            // wallpapers file.
            preferenceManager.setSharedPreferencesName("wallpapers");
            addPreferencesFromResource(R.xml.preferences);

            preferences = preferenceManager.getSharedPreferences();
            // keep the analytics opt-out in sync with the preference
            preferences.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Changes to any other key are ignored.
                    if (key.equals("analytics_accept")) {
                        // A missing value counts as accepted, which turns the opt-out off;
                        // clearing the setting turns it on.
                        if (preferences.getBoolean("analytics_accept", true)) {
                            ApplicationBase.getInstance().setAnalyticsOptOut(false);
                        } else {
                            ApplicationBase.getInstance().setAnalyticsOptOut(true);
                        }
                    }
                }
            });
        }
    }
}
