/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry, through a change listener that is registered only while the fragment
 * is resumed.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    /**
     * This is set in onCreatePreferences; onResume reads it directly, so the XML must define a
     * list preference under KEY_DEFAULT_PLAY_MODE.
     */
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
        super();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Look up the Play Mode list preference
        playModePreference = (ListPreference) findPreference(KEY_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with registering in onResume, so changes are only handled while
        // the fragment is resumed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the selected Play Mode as summary
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Listen for changes so that the summaries can be updated
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The key may name a preference that is not on this screen; findPreference then returns
        // null, and the instanceof test skips it.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the display label of the stored value, so the summary shows the label
            // the user picked rather than the raw stored value.
            pref.setSummary(listPref.getEntry());
        }
    }
}
