/*
 * Owns at most one MediaPlayer and drives it from start commands. PLAY resumes a paused track,
 * starts a track of the current playlist, or stores a pending request and fires its load
 * PendingIntent; the loaded playlist arrives through the static instance and playPending plays it
 * on the main thread. play chooses a downloaded file, an asset or the network URI and prepares
 * asynchronously. onPrepared then starts playback and a once-per-second position loop. setState
 * mirrors each change into the playlist and broadcasts it, and positions go to the bound
 * AudioCacheService on every tick, pause, stop and completion.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen or a playlist manager hands it, one track at a time, and tells
 * the screens its state, position, track and now-playing text through local broadcasts. While
 * caching is enabled it plays a track's downloaded file when there is one, and keeps each track's
 * position in the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Position, duration and seeking treat
     * only Playing and Paused as having a loaded track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, which the playlist managers hand what they load. */
    private static volatile AudioService instance;

    /** The kind of player the screens asked for; they pass it along with each request. */
    public int playerType;

    /**
     * Replaced through setPlaylist, which also copies the current state into it.
     */
    private Playlist playlist;
    /**
     * Null whenever no track is loaded. releasePlayer is what releases it and clears it.
     */
    private MediaPlayer player;
    /** The address of the track that the player holds. */
    private String playerUri;
    /**
     * Only setState assigns this, so the playlist's copy and the broadcasts stay in step with it.
     */
    private State state = State.Stopped;
    /**
     * play sets this: false for a cached file or an asset, true for a network URI. It selects
     * STREAMING or PLAYING for the cache record.
     */
    private boolean streaming;
    /** Every screen turns caching on and none turns it off. */
    private boolean cacheEnabled = true;
    /**
     * Null until binding completes and after a disconnect. Every use checks it, so cache lookups
     * and progress saving are skipped meanwhile.
     */
    private AudioCacheService cacheService;
    /**
     * Stays null until the first play; after that it is never cleared.
     */
    private String nowPlayingText;
    /**
     * A seek waiting for onPrepared. -1 means none, and 0 has the same effect because only
     * positive values are applied.
     */
    private int seekOnPrepared = -1;

    // a play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * These two only matter while pendingPlaylistId is non-null.
     */
    private int pendingTrack = -1;
    private int pendingSeek = -1;

    /**
     * Bound to the main looper; it runs both the position loop and the playlist handovers that
     * arrive from manager threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Works only within this process, because the binder is cast to LocalBinder.
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself only while playing, so a pause ends it without removing
            // the callback.
            if (state == State.Playing) {
                int position = getCurrentPosition();
                // Each tick saves the position to the cache before broadcasting it.
                keepProgress(position, streaming ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called by a playlist manager on its worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Called from a worker thread; handOver moves the work to the main thread.
        handOver(playlist);
    }

    /** Called by a playlist manager with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once into a local. A playlist that arrives while no service is running is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Plays the request that waited for this playlist, if it did. */
    private void playPending(Playlist loaded) {
        // Only a playlist whose id matches the waiting request and that contains the waiting index
        // is played. Any other leaves the request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(pendingTrack)) {
            // Cleared before playing, so a second delivery of the same playlist does not restart
            // the track.
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrack, pendingSeek);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The incoming playlist takes the service's current state.
            playlist.state = state;
        }
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network rather than from a downloaded or packaged file. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state is checked as well.
        return streaming && state != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The playback position in milliseconds, -1 when nothing is loaded. */
    public int getCurrentPosition() {
        // The player is only queried in Playing or Paused. While preparing or stopped the result
        // is -1.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when nothing is loaded. */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            // Until preparation ends the seek is held for onPrepared. While stopped, though, the
            // next play call overwrites it.
            seekOnPrepared = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean hasNowPlaying() {
        return nowPlayingText != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for handOver, which the playlist managers reach through the static methods.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed. cacheService stays null until
        // onServiceConnected.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stops first, while the cache binding still exists, so the final position can still be
        // saved.
        stop();
        unbindService(cacheConnection);
        // Cleared only if a newer instance has not replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Falls back to the last player type received.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a track index, the playlist's current index is played, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for a playlist other than the loaded one is stored, and its load intent is
            // fired. playPending plays it when the manager hands over that playlist. A later
            // request of this kind replaces an earlier one.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // play once the playlist's manager has loaded it
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingSeek = seek;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        sendError(e.getMessage());
                    }
                }
            } else if (state == State.Paused && playlist != null && playerUri.equals(playlist.getUri(index))) {
                if (seek >= 0) {
                    player.seekTo(seek);
                }
                player.start();
                setState(State.Playing);
            } else {
                // Everything else starts over through play: a different track, a stopped player,
                // or one still preparing.
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                // The position is read after pausing, so the saved value is where playback halted.
                keepProgress(player.getCurrentPosition(), CacheItem.State.PAUSED);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            // the position is kept for the track that is left
            stop();
            // stop has already saved the position of the track being left. Playback follows only
            // when previous or next reports a move.
            if (playlist != null && (ACTION_PREV.equals(action) ? playlist.previous()
                    : playlist.next(Playlist.ChangeReason.MANUAL))) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // The system does not restart the service for this command if the process is killed.
        return START_NOT_STICKY;
    }

    /** Starts the track at the index, seeking to the position once it is prepared (-1: none). */
    private void play(int index, int seek) {
        // With no playlist or a null item, the method reports an error and returns before stop, so
        // any current playback continues.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Must come before playerUri changes, so the old track's position is saved under its own
        // address.
        stop();
        playlist.setCurrentIndex(index);
        playerUri = item.uri;
        // A missing or empty title shows the no_track string.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        seekOnPrepared = seek;
        try {
            // Source priority: a downloaded cache file that still exists on disk, then an asset,
            // then the URI streamed from the network.
            String downloaded = cacheEnabled && cacheService != null && cacheService.isDownloaded(item.uri)
                    ? cacheService.getFilePath(item.uri) : null;
            if (downloaded != null && new File(downloaded).exists()) {
                streaming = false;
                player.setDataSource(downloaded);
            } else if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // Example: folder audio and uri track1.mp3 open audio/track1.mp3 from the assets.
                // An empty or missing folder opens the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // try-with-resources closes the descriptor once setDataSource has returned.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync; onPrepared or onError moves on from it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            sendError(getString(R.string.error_playing_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only positive seeks are applied. The request is then cleared so it cannot carry over to
        // a later track.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        seekOnPrepared = -1;
        mp.start();
        setState(State.Playing);
        // Removing any scheduled run first keeps a single position loop running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track is saved at position 0 with STOPPED.
        keepProgress(0, CacheItem.State.STOPPED);
        releasePlayer();
        setState(State.Stopped);
        // Playback continues only when next reports a following track.
        if (playlist != null && playlist.next(Playlist.ChangeReason.COMPLETED)) {
            play(playlist.getCurrentIndex(), -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.Stopped);
        sendError(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Keeps the position of a track that was started, then lets the player go. */
    private void stop() {
        // Only a started track has a position worth saving. A player still preparing is released
        // without saving.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            keepProgress(player.getCurrentPosition(), CacheItem.State.STOPPED);
        }
        releasePlayer();
        // Skipped when already stopped, so repeated stops broadcast nothing more.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        // The position loop is removed before the player goes, so no further tick fires for it.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void keepProgress(int position, CacheItem.State cacheState) {
        // Progress is keyed by the track's URI. It is skipped when caching is off, the cache
        // service is unbound or no track was ever loaded.
        if (cacheEnabled && cacheService != null && playerUri != null) {
            cacheService.setItemProgressState(playerUri, position, cacheState);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // The state travels by enum name together with the player type, so screens can tell which
        // player it belongs to.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Every category of an intent must appear in a filter for it to match, so receivers must
        // list CATEGORY_DEFAULT. LocalBroadcastManager delivers only to receivers registered in
        // this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
