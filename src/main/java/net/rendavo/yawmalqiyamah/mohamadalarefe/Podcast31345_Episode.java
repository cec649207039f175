/*
 * Shows one episode's title, date and description from the 31345 screen's current playlist, picked
 * by the TRACK_INDEX intent extra. Without a playlist or a matching item, the activity finishes at
 * once.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * One episode of the podcast screen's playlist, at TRACK_INDEX: its title, date and description.
 */
public class Podcast31345_Episode extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = Podcast31345_PlaylistManager.getCurrentPlaylist();
        // When the extra is missing, the index is -1.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item == null) {
            // Returns straight after finish so that no view is filled from a null item.
            finish();
            return;
        }
        setTitle(item.title);
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        // If DateParser cannot turn the year into a date, the date view is left empty.
        Date date = DateParser.parse(item.year);
        ((TextView) findViewById(R.id.episode_date)).setText(date != null
                ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : "");
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast31345_episode);
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base activity that this is a detail screen.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Episode";
    }
}
