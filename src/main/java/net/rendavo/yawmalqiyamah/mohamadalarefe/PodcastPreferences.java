/*
 * Hosts the podcast settings screen: the activity puts a PodcastPreferencesFragment in its content
 * area, uses the layout's toolbar as an action bar with an up arrow that closes the screen, and
 * offers a static reader for the default play mode chosen there.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Shows the user preferences of the podcast
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the value the fragment stores under KEY_DEFAULT_PLAY_MODE in the default preferences,
     * and falls back to STREAM when none is set; valueOf throws IllegalArgumentException if the
     * stored text names no PlayMode.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String modeName = preferences.getString(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE, mode.name());
            mode = PlayMode.valueOf(modeName);
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain podcast_pref_content for the fragment; without a toolbar view,
        // the action bar setup below depends on whatever action bar the theme supplies.
        setContentView(R.layout.podcast_preferences_layout);

        // Show the Fragment for Preferences setting
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Get the views
        toolbar = findViewById(R.id.toolbar);

        // Use the toolbar as action bar
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; the call still falls through to the superclass and returns its
        // result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // ServiceController is told each time this screen stops.
        ServiceController.onActivityStopped(this);
    }
}
