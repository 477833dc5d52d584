/*
 * Shows the settings screen built from R.xml.settings. On API 18 and below, each time the window
 * gains focus, the repeat preference's summary is filled with its selected entry through the
 * pref_ripeti_ogni_summary format, so the summary follows changes.
 */
package net.cymerel.speakingclock;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
    Preference repeatPreference;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Kept for the summary update; it stays null if the resource has no such key, and the
        // update is then skipped.
        repeatPreference = findPreference("PREF_RIPETI_OGNI");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (repeatPreference != null) {
                repeatPreference.setSummary(String.format(getString(R.string.pref_ripeti_ogni_summary), ((ListPreference) repeatPreference).getEntry()));
            }
        }
    }
}
