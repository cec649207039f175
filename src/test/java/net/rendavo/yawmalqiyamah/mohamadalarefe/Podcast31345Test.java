/*
 * Robolectric screen tests for the Podcast31345 activity, opened through ScreenHost, which the
 * tests use to reach started services, wait on conditions and read the list rows as text. Helpers
 * click views, build the context menu of a row as a long press would, and fake menu items by group
 * and item id. The tests cover the transport buttons, downloading and playing from a row's menu,
 * cancelling cache sweeps on stop, repeat modes, the track info dialog, opening the episode
 * screen, refreshing and re-expanding a stale list, the share text, and the ringtone service. Each
 * test gets a new screen and host; tearDown takes the screen through pause, stop and destroy
 * before stopping the host.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast31345Test {

    /**
     * Gives access to the services the screen starts (host.services) and to row text.
     */
    private ScreenHost host;
    /**
     * Drives the screen's lifecycle; tearDown and two tests move it through pause, stop and
     * restart.
     */
    private ActivityController<Podcast31345> controller;
    private Podcast31345 screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        controller = host.open(Podcast31345.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The condition is already true, so this gives the host a single await pass after the
        // click before the test checks any state.
        host.services.await(() -> true);
    }

    /** The context menu that a long press on the row builds. */
    private ContextMenuBuilder longPress(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Lists the menu titles in menu order, so assertions also check the order of entries.
     */
    private List<String> contextMenu(int row) {
        ContextMenuBuilder menu = longPress(row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void select(int row, String title) {
        ContextMenuBuilder menu = longPress(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Passes the first item with a matching title straight to the screen's handler; a
                // missing title fails with the titles that were offered.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + contextMenu(row));
    }

    private MenuItem group(int groupId, int row) {
        return new RoboMenuItem() {
            @Override
            public int getGroupId() {
                return groupId;
            }

            @Override
            public int getItemId() {
                return row;
            }
        };
    }

    private String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Hidden views read as null, so a hidden section can be checked with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheFeedsEpisodesAndSavesThem() {
        assertEquals("Podcast", screen.getTitle().toString());
        // The third row is the live stream that follows the feed's two episodes.
        assertEquals(List.of("Episode one", "Episode two", "Live radio"), ScreenHost.rows(screen));
        // Opening the screen already expands the feed and saves it under this name.
        assertTrue(screen.getFileStreamPath("Podcast31345_playlist.json").exists());
    }

    @Test
    public void theTransportButtonsDriveTheServiceAndTheRowsAndTimeFollow() {
        click(R.id.play);
        assertEquals("Episode one [Playing]", ScreenHost.rows(screen).get(0));
        // Two seconds of main-looper time move the current-time label to "0:02".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertEquals("Episode one [Paused]", ScreenHost.rows(screen).get(0));
        // Next moves playback to row 1 and prev back to row 0; each row shows its state in
        // brackets.
        click(R.id.next);
        assertEquals("Episode two [Playing]", ScreenHost.rows(screen).get(1));
        click(R.id.prev);
        assertEquals("Episode one [Playing]", ScreenHost.rows(screen).get(0));
        click(R.id.stop);
        assertEquals("Episode one [Stopped]", ScreenHost.rows(screen).get(0));
    }

    @Test
    public void aRowsContextMenuDownloadsPlaysRewindsAndDeletes() {
        // Before a download the menu offers download and stream entries; after it, play and
        // delete.
        assertEquals(List.of("Download and play", "Download", "Stream", "Track info"), contextMenu(0));
        select(0, "Download");
        AudioCacheService cache = host.services.service(AudioCacheService.class);
        // The download finishes asynchronously, so the test waits for the cache to report the
        // file.
        host.services.await(() -> cache.isDownloaded(ScreenHost.MEDIA[0]));
        // the downloaded file plays on the host too
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(ScreenHost.MEDIA[0])),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        assertEquals(List.of("Play", "Delete download", "Track info"), contextMenu(0));

        select(0, "Play");
        host.services.await(() -> ScreenHost.rows(screen).get(0).contains("Playing"));
        // Three seconds of playback before rewinding, so a position under 1000 ms shows the rewind
        // worked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("Pause", "Stop", "Rewind", "Delete download", "Track info"), contextMenu(0));
        select(0, "Rewind");
        ShadowLooper.idleMainLooper();
        assertTrue(host.services.service(AudioService.class).getCurrentPosition() < 1000);
        select(0, "Stop");
        select(0, "Delete download");
        host.services.await(() -> !cache.isDownloaded(ScreenHost.MEDIA[0]));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the row loses its state suffix.
        assertEquals("Episode one", ScreenHost.rows(screen).get(0));

        // a live stream is never downloaded
        select(2, "Download");
        // isTracked is false, so the cache never recorded the live stream's URI.
        assertFalse(cache.isTracked(ScreenHost.MEDIA[2]));
    }

    @Test
    public void stoppingTheScreenCancelsEveryCacheSweepItStarted() {
        List<Runnable> sweeps = new ArrayList<>();
        // Sweeps are collected rather than run, so they stay pending and can be cancelled; each
        // collected Runnable is also the task's Future, which is how it is checked.
        ShadowPausedAsyncTask.overrideExecutor(sweeps::add);
        // each load of the screen's cache file starts a sweep
        Intent loaded = new Intent(AudioCacheService.BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(loaded);
        // Two loaded broadcasts are expected to start two sweeps.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(loaded);
        ShadowLooper.idleMainLooper();
        // A copy taken before stop, so only sweeps started by the broadcasts are checked.
        List<Runnable> started = new ArrayList<>(sweeps);
        controller.pause().stop();
        assertEquals(2, started.size());
        for (Runnable sweep : started) {
            assertTrue(((Future<?>) sweep).isCancelled());
        }
        // Brings the screen back to resumed so tearDown's pause, stop and destroy sequence still
        // applies.
        controller.restart().resume();
    }

    @Test
    public void theRepeatIndicatorCyclesAndTheModeIsStored() {
        // Starting from off, three clicks cycle single, all, off; each step shows its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // The menu choice is stored as "ONE_TRACK" under REPEAT_MODE in the preferences file named
        // here.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("net.rendavo.yawmalqiyamah.mohamadalarefe.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTagsForAnEpisodeAndStationInfoForTheLiveStream() {
        select(0, "Track info");
        // Waits for the screen's flag and for the newest dialog to be a support AlertDialog.
        host.services.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The dialog shows the title and artist from the audio's tags, not the feed's episode
        // title.
        assertEquals("Tagged title", text(info, R.id.title_text));
        assertEquals("Tagged artist", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        // sections without a value are hidden
        assertNull(text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("The first episode", text(info, R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Reset so the wait for the live stream's dialog sees the flag set again.
        screen.showingTrackInfo = false;
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        select(2, "Track info");
        host.services.await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For the live stream the title holds the station name, a blank line, then the current
        // song.
        assertEquals("Live radio\n\nLive song title", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        String station = text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text);
        // Only the start and end of the station text are checked.
        assertTrue(station, station.startsWith("Online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
        assertTrue(station, station.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aRowAndGoToCurrentTrackOpenTheEpisodeScreen() {
        ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Clicking row 1 starts the episode screen; its intent is then used to build that screen
        // separately.
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31345_Episode.class.getName(), episode.getComponent().getClassName());
        Podcast31345_Episode opened = Robolectric.buildActivity(Podcast31345_Episode.class, episode).setup().get();
        assertEquals("Episode two", ((TextView) opened.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("The second episode", ((TextView) opened.findViewById(R.id.episode_description)).getText().toString());

        // the service holds the screen's list, whose current track is the first
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The default of -1 makes a missing TRACK_INDEX extra fail the check.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void refreshReExpandsWithASpinnerAndAStaleListIsReExpandedOnRestart() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While refreshing, the refresh item shows a ProgressBar as its action view; it is cleared
        // when the re-expand ends.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.services.await(() -> refresh.getActionView() == null);

        // the saved list is two days old when the screen comes back
        controller.pause().stop();
        // Waiting for SAVED lets the save finish before the file is edited, so it cannot overwrite
        // the older timestamp.
        host.services.await(() -> Podcast31345_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        File file = screen.getFileStreamPath("Podcast31345_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // Cleared so the check below sees only intents delivered after the restart.
        host.services.delivered.clear();
        controller.restart().resume();
        // Passes only once an EXPAND was delivered after the restart and the status is SAVED
        // again.
        host.services.await(() -> Podcast31345_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && host.services.delivered.stream().anyMatch(i -> i.getAction().endsWith("action.EXPAND")));
    }

    @Test
    public void theShareTextDescribesTheCurrentTrack() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text has the form "Listening to <title> (<date>) <uri>"; only the date's first
        // letters are checked.
        assertTrue(text, text.startsWith("Listening to Episode one (Mar"));
        assertTrue(text, text.endsWith(") http://podcast.invalid/audio/episode1.wav"));
        // No "null" in the text means none of the track's fields were missing.
        assertFalse(text.contains("null"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRingtoneServiceSetsTheSoundWhileTheScreensSoundEntriesAreOff() {
        // the screen's own flags keep the sound entries off
        screen.onContextItemSelected(group(2, 0));
        assertTrue(host.services.takeStarted().isEmpty());

        // The first item of the manager's current playlist, which the screen filled when it
        // opened.
        AudioItem episode = Podcast31345_PlaylistManager.getCurrentPlaylist().getItem(0);
        host.services.deliver(new Intent(screen, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, episode)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        // The service sets the sound asynchronously, so the test waits for the default
        // notification URI.
        host.services.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        File sound = new File(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).getPath());
        // The stored sound file keeps the episode's file name.
        assertEquals("episode1.wav", sound.getName());
        assertEquals(4044, sound.length());
    }
}
