/*
 * Drives AudioService under Robolectric with a three-track remote playlist whose addresses the
 * shadow media player knows as ten-second clips. Requests arrive as intents through the
 * ServiceHost. The main looper is idled after each request and advanced by hand to count as
 * playback time, so position, state and end-of-track handling can be checked. Errors are collected
 * from the service's error broadcast, and an AudioCacheService runs beside it to hold kept
 * positions and states.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String[] URIS = { "http://podcast.invalid/audio/episode1.wav",
            "http://podcast.invalid/audio/episode2.wav", "http://podcast.invalid/audio/episode3.wav" };

    private Context context;
    private ServiceHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private Playlist playlist;
    private BroadcastReceiver receiver;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // the host's media: ten seconds of audio at each address
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        audio = host.service(AudioService.class);
        // Idling the main looper runs whatever the two services posted while starting, before any
        // test sends a request.
        ShadowLooper.idleMainLooper();
        // The third array is left as three nulls, and the types array marks every track as remote.
        playlist = new Playlist.PlaylistExpander("Podcast31345/podcast_playlist_0", "Episodes")
                .addTracks(URIS, new String[] { "One", "Two", "Three" }, new String[3],
                        new String[] { "remote", "remote", "remote" }).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.stopAll();
    }

    /**
     * A negative track or seek leaves that extra out of the intent entirely.
     */
    private void send(String action, int track, int seek) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (track >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track);
        }
        if (seek >= 0) {
            intent.putExtra(AudioService.EXTRA_SEEK_TO, seek);
        }
        host.deliver(intent);
        // Idling after each delivery lets the service finish handling the request before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void play(Duration duration) {
        // Advancing the looper clock by the duration lets the shadow player move its position that
        // far.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesAtTheKeptPositionAndStops() {
        audio.setPlaylist(playlist);
        audio.setCacheEnabled(true);
        send(AudioService.ACTION_PLAY, 1, -1);
        assertEquals(AudioService.State.Playing, audio.getState());
        // Caching is on, but the track has not been downloaded, so it plays from its address.
        assertTrue(audio.isStreaming());
        assertEquals("Two", audio.getNowPlayingText());

        play(Duration.ofSeconds(3));
        send(AudioService.ACTION_PAUSE, -1, -1);
        assertEquals(AudioService.State.Paused, playlist.state);
        int kept = cache.getProgress(URIS[1]);
        // Three seconds of looper time must be kept by the cache as at least 3000 ms on pause.
        assertTrue(kept >= 3000);
        assertEquals(CacheItem.State.PAUSED, cache.getState(URIS[1]));

        send(AudioService.ACTION_STOP, -1, -1);
        assertTrue(audio.isStopped());
        // A stopped service reports -1 as its position rather than zero.
        assertEquals(-1, audio.getCurrentPosition());

        // the screen resumes a track at its kept position
        send(AudioService.ACTION_PLAY, 1, cache.getProgress(URIS[1]));
        // Passing the kept position as the seek extra resumes the track at or past it.
        assertTrue(audio.getCurrentPosition() >= kept);
    }

    @Test
    public void anotherTrackPlayedAfterAPauseStartsItselfAndTheLeftTrackKeepsItsPosition() {
        audio.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0, -1);
        play(Duration.ofSeconds(3));
        send(AudioService.ACTION_PAUSE, -1, -1);
        // the screen moves the list's current index before it sends the request
        playlist.setCurrentIndex(1);
        send(AudioService.ACTION_PLAY, 1, -1);
        // The new track starts near its beginning instead of inheriting track 0's three-second
        // position.
        assertTrue(audio.getCurrentPosition() < 1000);
        play(Duration.ofSeconds(3));
        playlist.setCurrentIndex(2);
        send(AudioService.ACTION_PLAY, 2, -1);
        // Leaving a playing track for another marks it STOPPED in the cache while still keeping
        // its position.
        assertEquals(CacheItem.State.STOPPED, cache.getState(URIS[1]));
        assertTrue(cache.getProgress(URIS[1]) >= 3000);
    }

    @Test
    public void aPlayStartedByThePlayButtonKeepsItsPosition() {
        audio.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0, -1);
        play(Duration.ofSeconds(3));
        send(AudioService.ACTION_STOP, -1, -1);
        // Stopping also saves the position, even though caching was never enabled in this test.
        assertTrue(cache.getProgress(URIS[0]) >= 3000);
    }

    @Test
    public void stepsThroughTheListAndRepeatsOnCompletion() {
        audio.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0, -1);
        send(AudioService.ACTION_NEXT, -1, -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(AudioService.ACTION_PREV, -1, -1);
        // From index 1, two PREV steps reach 0 and then wrap to the last index, 2.
        send(AudioService.ACTION_PREV, -1, -1);
        assertEquals(2, playlist.getCurrentIndex());

        // repeat off: the last track ends the list
        play(Duration.ofSeconds(11));
        assertTrue(audio.isStopped());

        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 0, -1);
        play(Duration.ofSeconds(11));
        // ONE_TRACK replays track 0, which leaves the index unchanged and playback running.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2, -1);
        play(Duration.ofSeconds(11));
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("unreadable"));
        audio.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 2, -1);
        // The message uses the track's title, and exactly one error is reported.
        assertEquals(List.of("Unable to play Three"), errors);
        assertTrue(audio.isStopped());
    }

    @Test
    public void anAutoplayIntentFirstLoadsItsPlaylistThroughTheManager() throws Exception {
        TestHost.start();
        // The playlist is saved to a file, and only its load intent travels with the play request;
        // the service has no playlist set in this test.
        new Playlist.PlaylistLoader(playlist).save(context, "Podcast31345_playlist.json");
        Intent load = Podcast31345_PlaylistManager.newLoadIntent(context, "Podcast31345_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        host.deliver(play);
        // Playback needs the loaded playlist first, so the test waits instead of idling once.
        host.await(() -> audio.isPlaying());
        assertEquals(playlist.id, audio.getPlaylist().id);
        // Index 2 of the loaded playlist is the third address.
        assertEquals(URIS[2], audio.getCurrentItem().uri);
    }
}
