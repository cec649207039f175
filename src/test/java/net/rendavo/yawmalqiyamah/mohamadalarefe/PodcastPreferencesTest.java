/*
 * Robolectric tests of the preferences screen and of PodcastPreferences.getDefaultPlayMode. The
 * first opens the activity, finds the fragment in its content container and checks that the
 * play-mode summary shows the label of the selected value and follows a new one; the second writes
 * the stored mode straight into the default shared preferences and reads it back, falling back to
 * STREAM when nothing is stored.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void summaryShowsTheSelectedEntryAndFollowsANewChoice() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE);

        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        // No mode is stored yet, so the summary shows the Stream label.
        assertEquals("Stream", playMode.getSummary().toString());

        // The value is stored as the enum name; idling the looper lets the summary update.
        playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        ShadowLooper.idleMainLooper();

        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void defaultPlayModeFallsBackToStreamAndOtherwiseReadsTheStoredMode() {
        Context context = RuntimeEnvironment.getApplication();
        // A new application has nothing stored under the key, so the reader falls back to STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE, "DOWNLOAD_AND_PLAY").commit();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(context));
    }
}
