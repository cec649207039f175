package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for the podcast. While resumed, it keeps the summary of each list preference
 * equal to its selected entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
        super();
    }

    @Override
    public final void a() {
        // Fails fast when called before super.onCreate has set up the preference state.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen newScreen = a.a(d_3, b());
        boolean result = false;
        // Replace the current screen with the new one
        if (newScreen != a.c) {
            if (a.c != null) {
                a.c.l();
            }
            a.c = newScreen;
            result = true;
        }
        // If we have pre-bound preference values from the XML, let's go through and bind them all
        // to ensure we have the most up-to-date value displayed to the user.
        if (result && newScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Look up the Play Mode list preference
        playModePreference = (ListPreference) b().c(KEY_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no change callbacks arrive while paused.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the selected Play Mode as summary
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Listen for changes so that the summaries can be updated
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference pref = a(key);

        // Only list preferences get their summary updated; other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
