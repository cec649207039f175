/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through a bound
 * audio service and a bound cache service. onCreate builds the list from resource arrays or asks
 * the playlist manager service to load or expand it, and the answer comes back by local broadcast.
 * onStart binds both services and registers receivers that onStop removes. Service connections and
 * receivers hand the list to the audio service, start a CacheSyncTask sweep and redraw the
 * adapter. Ringtone actions keep their target in pendingRequestCode and pendingTrackIndex across
 * settings and permission steps, and track info runs a background lookup behind a progress dialog.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * the PlaylistAdapter in setupList, as the owner context, the track click listener and the track
 * menu listener. Rows therefore call back into openEpisode and populateContextMenu, and the menu
 * entries those rows create come back through onContextItemSelected.
 */
public class Podcast31345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so every instance of this screen shares it. It is refreshed from CachePrefs in each
     * onStart, and populateContextMenu reads it to decide whether the download and
     * download-and-play entries appear for remote tracks.
     */
    private static boolean offlineCacheEnabled;

    private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";

    /**
     * The cache service is told to select this file and preload the next one on every connect, and
     * again in onStart when it is still bound. The LOADED broadcast triggers a resync only when
     * its filename extra equals one of these two names.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_APP = "Podcast31345_cache.dat";
    /**
     * The save, load and expand intents all carry this name. buildPlayIntent spells the same file
     * name as a literal, so renaming it here alone would make the service's reload intent read a
     * different file.
     */
    private static final String PLAYLIST_FILE = "Podcast31345_playlist.json";
    /**
     * Used as the id of the playlist in both building paths, expandPlaylist and the resource
     * branch of onCreate. The hasSameId checks throughout compare the list held here with the one
     * the audio service holds.
     */
    private static final String PLAYLIST_PREFIX = "Podcast31345/podcast_playlist_0";
    private static final String AUDIO_ITEM_TYPE_NAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345_Episode";
    /**
     * The key in the named preferences file under which setRepeatMode stores the enum name of the
     * repeat mode and getRepeatOrOff reads it back.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three codes serve both as the Android permission request codes and as the selector for
     * the pending ringtone action. setRingtoneWithPermission and onRequestPermissionsResult map
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult reacts to this code only.
     */
    private static final int REQUEST_CODE_MODIFY_AUDIO_SETTINGS = 50;

    /**
     * Holds the AudioItem of a track-info lookup that was still running when the activity was
     * saved. onCreate treats its presence like an open info dialog, and onPrepareDialog restarts
     * the lookup when the progress dialog is shown again.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
     * whose onPrepareDialog starts the lookup, and the lookup result opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups; the item id of each entry is the track index
    private static final int MENU_ITEM_RINGTONE_ID = 1;
    private static final int MENU_ITEM_NOTIFICATION_ID = 2;
    private static final int MENU_ITEM_ALARM_ID = 3;
    private static final int MENU_ITEM_SHARE_ID = 4;
    private static final int MENU_ITEM_INFO_ID = 6;
    /**
     * Groups 11 to 19 are only added while the cache service is bound, because populateContextMenu
     * builds all of them inside its cacheService != null block. INFO and, when allowed, SHARE are
     * added in every case.
     */
    private static final int MENU_ITEM_STREAM_AND_DOWNLOAD_ID = 11;
    private static final int MENU_ITEM_DOWNLOAD_ID = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_ITEM_STREAM_ID = 14;
    private static final int MENU_ITEM_PLAY_ID = 15;
    private static final int MENU_ITEM_PAUSE_ID = 16;
    private static final int MENU_ITEM_STOP_ID = 17;
    private static final int MENU_ITEM_REWIND_ID = 18;
    private static final int MENU_ITEM_DELETE_ID = 19;

    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet read. onCreate then fills it from AppResources, and the share fallback text
     * passes it to AppResources.getAppName.
     */
    int toolbarColor = -1;
    /**
     * Last error text from the audio service. setStatusText writes it into the title view,
     * onSaveInstanceState stores it and onCreate puts it back on screen after recreation.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each bound/binding pair works the same way. The binding flag is raised just before
     * bindService, so a second onStart before the connection callback does not bind twice, and
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one live cache sweep. Each new CacheSyncTask cancels the previous one in its
     * constructor, and onStop cancels and drops the last one.
     */
    private CacheSyncTask cacheTask;

    private View infoView;
    /**
     * The trackInfo fields hold the content of the info dialog apart from its views, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is requested or running. The context menu sets it before showing the
     * progress dialog, and the lookup callbacks, a cancel, a failed asset open or onDestroy set it
     * back to null.
     */
    AudioItem trackInfoItem;
    LoaderTask currentTask;
    /**
     * Uri of the last live stream whose metadata lookup came back as ResolveResult.empty().
     * isNewHtml compares against it, so that stream's info dialog opens without another lookup. It
     * is kept across recreation in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track types and files arrays. When true, the list
     * comes from the playlist manager service: onCreate loads it, onRestart reloads or re-expands
     * it, and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * -1 means no pending ringtone action. Both are set before a settings or permission step, read
     * back when its result arrives, and reset on every outcome, whether granted, refused or
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playerType = PlayMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One toast is reused, so repeated taps on the repeat indicator replace its text instead of
     * queueing a new toast per tap.
     */
    private Toast toast = null;
    private int initialFlagA = -536870913;
    private int initialFlagB = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu
     * handler, and shareVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * True only when a refresh animation was asked for before the refresh menu item existed.
     * startRefreshAnimation sets it in that case, onCreateOptionsMenu starts the animation once
     * the item is found, and the bundle keeps the request across recreation.
     */
    private boolean progressActive;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * removed it. The animation methods check for null before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists, whose
     * contents are fetched by the playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. It is set just before showDialog and cleared by
     * the dialog's OK button or cancel, and onCreate uses the saved value to load the playlist
     * with a zero maximum age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheController cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean blinkVisible = false;
    /**
     * Built on the main thread with the activity, so runnables posted to it from the lookup
     * callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private int toolbarSwatchColor;

    /**
     * Index from the "AutoPlayTrack" intent extra, -1 when absent. Whichever comes first consumes
     * it and resets it to -1: the audio service connection, which plays it outright, or setupList,
     * which plays it only when the service is stopped or paused on another list.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the list shown here is reconciled with the one in the service. An empty service
     * gets this list. A service holding a list with the same id lends its own instance, so current
     * index and state come from the service. A service playing another list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // The field now refers to the service's instance, so later index and state
                    // changes made by the service show up here without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Sweeps now that the playback state is known, so the row of the track the service
                // is on gets its PLAYING, STREAMING or PAUSED label.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Unlike setupList, this path plays the requested track without checking whether
                // the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // goto_current_track is only visible when the service holds this list, so the menu is
            // rebuilt once the service is known.
            supportInvalidateOptionsMenu();

        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. The audioService reference stays set and is dropped only
            // in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at this screen's cache files, lent to the adapter
     * so rows can show download state, and a sweep is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.selectFile(Podcast31345.CACHE_FILE);
            cacheService.preloadFile(Podcast31345.CACHE_FILE_APP);

            // The service caches from the start; this keeps it on while it plays this playlist.
            // Another list's playback is not changed.
            if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }
            // Syncs once the cache state is reachable. A task already running is cancelled by the
            // new one, which sweeps again.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // The adapter loses its cache controller here and again in onStop, so rows stop
            // reading a service that is no longer bound.
            cacheHandle = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the label's space in
     * the layout.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips the flag after applying it, so successive runs alternate the label between
                // VISIBLE and INVISIBLE.
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself every
     * 1000 ms while the service reports playing. It stops on its own once playback stops or
     * pauses. A position of -1 is written to the seek bar as is, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs on a background thread over the whole playlist, bringing each cache entry in line with
     * the files on disk and with what the audio service is doing. It returns a boxed Boolean
     * telling whether any entry changed, and onPostExecute redraws the list only then. A cancelled
     * sweep leaves the changes it already made, and AsyncTask does not call onPostExecute for it.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            // A new sweep replaces the one before, so the cancel in onStop reaches every sweep.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // Both preferences are read once per sweep, so a change made during the sweep
                // takes effect on the next one.
                final boolean offlineEnabled = CachePrefs.isOfflineEnabled();
                final boolean autodownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared against
                    // each item instead of the service's current item, so no row is treated as now
                    // playing.
                    final boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                    AudioItem streamTrack = null;
                    if (sameList) {
                        streamTrack = audioService.getCurrentItem();
                    } else {
                        streamTrack = AudioItem.empty();
                    }
                    final int count = playlist.size();
                    // isCancelled is checked before each item, so a newer sweep or onStop ends
                    // this one between items rather than after the full list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean nowPlaying = item.isSameTrack(streamTrack);
                            if (cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // validate file presence
                                if (cacheItem.ready) {
                                    // A ready entry loses its ready flag when offline caching is
                                    // off, when it has no file name, or when the file is gone. For
                                    // example, turning offline caching off clears the ready flag
                                    // of every downloaded track on the next sweep.
                                    if (!offlineEnabled || cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setReady(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (offlineEnabled && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setReady(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    modified = true;
                                }

                                // Taken from the cacheItem fetched at the top of this pass, before
                                // the setReady and setState calls above.
                                final CacheItem.State cachePlayerState = cacheItem.state;
                                // With auto download on, a QUEUED entry starts downloading, unless
                                // the item is local or a live stream, which cannot be cached as a
                                // file.
                                if (autodownloadEnabled && (cachePlayerState == CacheItem.State.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((cachePlayerState == CacheItem.State.PLAYING
                                        || cachePlayerState == CacheItem.State.STREAMING)
                                        && (!sameList || !nowPlaying)) {
                                    cacheService.setState(uri, CacheItem.State.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track of this list gets its label from the live service
                            // state, whether or not it was tracked before.
                            if (sameList && nowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.State.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.State.PLAYING);
                                        modified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.State.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // validate file presence
                                if (cacheItem.ready) {
                                    if (!offlineEnabled || cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setReady(uri, false);
                                    } else {
                                        continue;
                                    }
                                    modified = true;
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (offlineEnabled && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setReady(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The raw AsyncTask hands the result back as Object, so it is unboxed here from the
            // Boolean that doInBackground returned.
            final Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the seven cache service actions and removed in onStop.
     * STATUS_CHANGE redraws rows, DELETED and ERROR show toasts, and LOADED restarts the sweep.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI");
                // The deletion toast appears only for uris found in this playlist, so deletions
                // made for other screens stay silent.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast31345.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.LOADED".equals(action)) {
                // resync when one of our cache files was loaded
                final String filename = intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FILENAME");
                // Only this screen's two cache files trigger a new sweep. The sweep then cancels
                // any one already running, and the redraw below shows the loaded state at once
                // without waiting for it.
                if (filename != null && (filename.equals(CACHE_FILE) || filename.equals(CACHE_FILE_APP))) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.CANCELLED".equals(action)
                    && "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ERROR".equals(action)) {
                // A CANCELLED action matches none of the branches and is ignored. An ERROR with a
                // non-empty message is shown as a long toast.
                final String message = intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31345.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list with this list's id, so a service
     * playing another screen's list does not move this seek bar or set this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.STATE");
                intent.getIntExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls the seek bar, so it is looked up again on the first position update
                // after a restart. The maximum is reset from the service's duration on each
                // update, in case the track changed.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if (!"net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.TRACK_CHANGED".equals(action)
                    && "net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text through setStatusText, which also
                // keeps the text for recreation.
                final String message = intent.getStringExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager service's results for load, expand, save and error. A loaded
     * or expanded list replaces the field, gets the stored repeat mode and the shuffle order, is
     * attached to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // restart ends up false when there is no service, or when the service holds a list
                // with another id. In that case its playback is left alone, and only a service
                // with no list or with this list's id gets the new instance again below.
                boolean restart = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    restart = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatOrOff();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist currentPlaylist = Podcast31345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    // Only the loaded path saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING, so the manager saves an expanded list itself.
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy could be loaded, so the list is expanded again from the
                // resource arrays, which also starts the refresh animation.
                expandPlaylist();
            } else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    restart = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatOrOff();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist currentPlaylist = Podcast31345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if (!"net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                // PLAYLIST_SAVED matches none of the branches and is ignored. For ERROR, the
                // status extra holds a PlaylistStatus name, and Enum.valueOf throws on any name
                // the enum lacks.
                final String status = intent.getStringExtra(
                        "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
                    switch (parsedStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }

            }

        }
    }

    /**
     * Moves the service's position onto a new instance of the same playlist before handing it
     * over. When the service's list does not match but has the same id, the service's current
     * index is kept if it still points at the service's current item; otherwise that item is
     * searched in the new list, first as an item and then by uri. For example, if the service is
     * on index 5 and that entry is still its current item, the new list's index becomes 5 when
     * valid. A service list with another id makes it return without handing anything over.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int oldTrack = servicePlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldTrack = newPlaylist.indexOf(oldItem);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The new list takes the service's play state, which populateContextMenu reads
                // when it decides between play, pause and stop entries.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True whenever the service holds a list with this list's id, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the podcast row
     * layout; later calls only swap in the current list and cache controller. The saved scroll
     * position is then restored. A pending auto-play plays only when the service is stopped, or
     * paused on another list, so a track this list is already playing or has paused is not
     * restarted. The pending index is cleared either way.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast31345));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                final boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method ends here and skips clearing autoStartPending
                // below.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * The result is SEQUENTIAL. The expander builds and the playlist receivers apply it as the
     * shuffle mode, and the shuffle indicator reads it.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatOrOff() {
        // the mode that setRepeatMode stored, else OFF
        final SharedPreferences preferences = getSharedPreferences("net.rendavo.yawmalqiyamah.mohamadalarefe.SoundBoardActivity", MODE_PRIVATE);
        // The stored string is the enum name written by setRepeatMode, and Enum.valueOf throws if
        // another value was stored under the key.
        return Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first fully visible row, with -1 when no row is fully visible mapped to 0,
     * together with the list's play state name and current index. These go into the activity's own
     * preferences file, which is separate from the named file that holds the repeat mode. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Falls back to row 0 when nothing was saved yet.
            final int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * The view is looked up on first use and cached. If the layout has no time label, the call is
     * ignored.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or 0 without
     * a list. Pause and stop go to the service whatever it is playing. Previous and next go to the
     * service only when it holds this list; otherwise they move this list's own cursor and redraw
     * the rows, so the next Play starts from the new position.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {

                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {

                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // shuffle on/off
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    final String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // repeat off/one/all
                final Playlist.RepeatMode modePlaylist = getRepeatOrOff();
                // The mode is read back from preferences rather than from the list, so the cycle
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF continues where it left off after a
                // restart.
                switch (modePlaylist) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2,
     * this list's id, the playlist manager's action prefix and an optional title. It also carries
     * a PendingIntent for the manager's load intent on the playlist file. That PendingIntent gets
     * a fresh request code from IdGenerator, because Android treats PendingIntents that differ
     * only in extras as the same one.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int index,
            final String title) {
        final Intent audioIntent = new Intent("net.rendavo.yawmalqiyamah.mohamadalarefe.audio.action.PLAY", null,
                context, AudioService.class);
        audioIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TRACK_INDEX", index);
        audioIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            audioIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYLIST_ID",
                    playlist.id);
        }
        audioIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31345_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            audioIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TITLE",
                    title);
        }
        final Intent loadIntent = Podcast31345_PlaylistManager.newLoadIntent(context,
                "Podcast31345_playlist.json");
        audioIntent.putExtra(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent,
                        0));
        return audioIntent;
    }

    /**
     * Used by the download-and-play menu action as the intent the cache service fires when the
     * download finishes. The caller chooses the request code so each download gets its own
     * PendingIntent.
     */
    static PendingIntent buildPendingIntent(final Context context, final Playlist playlist, final int index,
            final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the share text from the item. A title is followed by album, artist and formatted date
     * in parentheses, then the uri; without a title, the uri alone is used. For example, title "Ep
     * 1", album "A", artist "B" and no year give "Ep 1 (A, B) " followed by the uri. Title "Ep 1"
     * with only artist "B" gives "Ep 1 (B)". The result is always wrapped in the listening_to
     * string, even when the description is empty.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String trackYear = item.year;
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                boolean haveAlbum = false, haveArtist = false, haveYear = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    haveAlbum = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    haveArtist = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveArtist) {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }
                        if (haveYear) {
                            // The year field is parsed as a date and shown in abbreviated form,
                            // for example an abbreviated month and day, according to the device
                            // locale.
                            final Date date = DateParser.parse(trackYear);
                            trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveArtist) {
                            trackTitle = trackTitle + trackArtist;
                            if (haveYear) {
                                final Date date = DateParser.parse(trackYear);
                                trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                final Date date = DateParser.parse(trackYear);
                                trackTitle = trackTitle + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackTitle += ")";
                }
                description = trackTitle;
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else {
                final String trackAddress = item.uri;
                if (trackAddress != null && trackAddress.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The episode screen receives only the index, so the list itself is published first through
     * the playlist manager's static setCurrentPlaylist. CLEAR_TOP reuses an episode screen already
     * on the stack, and the launch goes through ServiceController.
     */
    @Override
    public final void openEpisode(final int index) {
        if (index < 0)
            return;

        final Intent episodeIntent = new Intent(this, Podcast31345_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        episodeIntent.putExtra("TRACK_INDEX", index);
        Podcast31345_PlaylistManager.setCurrentPlaylist(playlist);
        ServiceController.launch(this, new ActivityStarter(this, episodeIntent));
    }

    /**
     * Builds the long-press menu for one row. Remote tracks that are not local and not downloaded
     * get download and stream entries. Other tracks get play, pause, stop, rewind and delete.
     * Without a bound cache service neither set is added. Info is always added, and share when
     * allowed. Each entry's item id is the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                if (offlineCacheEnabled) {
                    final CacheItem.State state = cacheService.getState(item.uri);
                    // Download entries appear only with offline caching on and while the track is
                    // not already queued, downloading, downloaded or playing. Download-and-play is
                    // also hidden while the track streams.
                    if (state != CacheItem.State.QUEUED
                            && state != CacheItem.State.DOWNLOADING
                            && state != CacheItem.State.DOWNLOADED
                            && state != CacheItem.State.PLAYING) {
                        if (cacheService.getState(item.uri) != CacheItem.State.STREAMING) {
                            menu.add(MENU_ITEM_STREAM_AND_DOWNLOAD_ID, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_ITEM_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_download);
                    }
                }
                if (cacheService != null && cacheService.getState(item.uri) == CacheItem.State.DOWNLOADING) {
                    menu.add(MENU_ITEM_CANCEL_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_cancel_download);
                }

                if (cacheService != null) {
                    final CacheItem.State state = cacheService.getState(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (state != CacheItem.State.STREAMING
                            && state != CacheItem.State.DOWNLOADING
                            && state != CacheItem.State.DOWNLOADED
                            && state != CacheItem.State.PLAYING) {
                        menu.add(MENU_ITEM_STREAM_ID, index, 0, R.string.audio_context_menu_stream);
                    }
                }

                // Here playing means this row is the current index of the list the service holds,
                // even when the service is paused.
                boolean playing = false;
                if (audioService != null && playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrent(index)) {
                        playing = true;
                    }
                }
                if (playing && audioService.isPlaying()) {
                    menu.add(MENU_ITEM_PAUSE_ID, index, 0, R.string.audio_context_menu_pause);
                }
                // provide stop for both streams and groups
                if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_ITEM_STOP_ID, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_ITEM_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // For a row that is not current, a saved progress above 0 from the cache
                    // service means the track was left partway, so rewind is offered.
                    boolean wasStoppedPartway = false;
                    if (cacheService.getProgress(item.uri) > 0) {
                        wasStoppedPartway = true;
                    }
                    if (wasStoppedPartway) {
                        menu.add(MENU_ITEM_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean playing = false;
                if (audioService != null && playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrent(index)) {
                        playing = true;
                    }
                }

                // This branch decides from the list's state, which attachPlaylistToService copied
                // from the service, and not from the service itself.
                final AudioService.State state = playlist.state;
                // Play is offered on every row except the current one while it plays. For example,
                // a paused current row shows play again.
                if (!playing || state != AudioService.State.Playing) {
                    menu.add(MENU_ITEM_PLAY_ID, index, 0, R.string.audio_context_menu_play);
                }
                if (playing) {
                    if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                        menu.add(MENU_ITEM_PAUSE_ID, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.State.Stopped) {
                        menu.add(MENU_ITEM_STOP_ID, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_ITEM_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean wasStoppedPartway = false;
                    if (cacheService.getProgress(item.uri) > 0) {
                        wasStoppedPartway = true;
                    }
                    if (wasStoppedPartway) {
                        menu.add(MENU_ITEM_REWIND_ID, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_ITEM_DELETE_ID, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        menu.add(MENU_ITEM_INFO_ID, index, 0, R.string.track_info_dialog_title);
        if (shareAllowed) {
            menu.add(MENU_ITEM_SHARE_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The index is set on the list first and the item is read from the adapter at the same index,
     * so both must refer to the same list. The service receives the list and a play intent.
     * SEEK_TO carries the cache service's saved progress when it is 0 or more, so a track left
     * partway resumes there. The play intent is also used to bind when the service is not bound
     * yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                final int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    serviceIntent.putExtra(
                            "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.SEEK_TO",
                            progress);
                }
            }
            startService(serviceIntent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a list and a valid item exist, that
     * the item is not a live stream, and that the device has telephony when a ringtone is asked
     * for. Each failed check shows its own toast. Only then does it start SetRingtoneService with
     * the item, the list's folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the callers are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int id = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Before Android M, apps could write system settings without asking, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, makes this false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1, and any group
     * not listed here, go to the superclass. Every listed group returns true, even when its checks
     * stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case MENU_ITEM_SHARE_ID:
                if (shareAllowed) {
                    String nowPlaying = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            nowPlaying = describeTrack(trackItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppResources.getAppName(Podcast31345.this, toolbarColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Podcast31345.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast31345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // The item is stored before the progress dialog is shown, because onPrepareDialog for
            // that dialog reads trackInfoItem to start the lookup.
            case MENU_ITEM_INFO_ID:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // When the app may already write system settings, the flow goes straight to the
            // storage permission step. Otherwise the user is first asked to open the
            // write-settings screen, and onActivityResult resumes from there.
            case MENU_ITEM_RINGTONE_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_ITEM_ALARM_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, trackIndex);
                    }
                }
                break;
            case MENU_ITEM_PLAY_ID:
            case MENU_ITEM_STREAM_ID:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // The download-and-play action only applies to remote items that are not live streams.
            // With the cache service bound, the download starts directly with the autoplay
            // PendingIntent. Otherwise the same request is sent to AudioCacheService as a DOWNLOAD
            // intent with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
            case MENU_ITEM_STREAM_AND_DOWNLOAD_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int requestId = IdGenerator.next();
                        final PendingIntent autoplayIntent = buildPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestId);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent autoplayIntent2 = new Intent(
                                        "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                autoplayIntent2.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI",
                                        audioItem.uri);
                                autoplayIntent2.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUTOPLAY",
                                        true);
                                autoplayIntent2.putExtra(
                                        "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(autoplayIntent2);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as above without autoplay. A bound cache service is called directly; otherwise
            // a DOWNLOAD intent with AUTOPLAY false is sent.
            case MENU_ITEM_DOWNLOAD_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false);
                        } else {
                            downloadIntent = new Intent(
                                    "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD_ID:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Pause and stop act only when the chosen row is the current track of this list in the
            // service. Any other row leaves playback alone.
            case MENU_ITEM_PAUSE_ID:
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case MENU_ITEM_STOP_ID:
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // On the active track the service seeks to 0 and the saved progress is cleared. On any
            // other track only the saved progress is cleared, which needs the cache service. The
            // rows are redrawn either way, so the rewind entry and progress display update.
            case MENU_ITEM_REWIND_ID:
                if (audioService != null && playlist != null) {
                    boolean active = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        active = true;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    if (active) {
                        audioService.seekTo(0);
                    }
                    if (active) {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // With the cache service bound, the file is deleted directly; otherwise a DELETE
            // intent with the uri is sent to AudioCacheService.
            case MENU_ITEM_DELETE_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent deleteIntent;
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            deleteIntent = new Intent(
                                    "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending action, then asks the user. OK opens the system write-settings screen
     * for this package with code 50, and onActivityResult retries setRingtoneWithPermission from
     * the stored values. Cancel, back or any other button clears them.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.rendavo.yawmalqiyamah.mohamadalarefe"));
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_AUDIO_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Records the pending action and checks the storage permission. If it is missing, either a
     * rationale dialog or a direct request follows, using the ringtone request code, and
     * onRequestPermissionsResult finishes the job. If it is granted, the ringtone is set at once
     * and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Permission has not been granted and must be requested.
                            ActivityCompat.requestPermissions(Podcast31345.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(message, listener, onCancelListener);
            } else {

                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Podcast31345.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pending values are cleared after every result, including codes handed to the superclass,
     * so a later result cannot act on a stale index.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen's result code is not used; whether writing is now allowed is checked
     * directly. The retry runs only when both pending values are still set.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_AUDIO_SETTINGS) {
            final boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the lookup state, then on the UI thread replaces the progress dialog with the result
     * dialog. When station info is present, the title gains the current song after a blank line,
     * and the station section lists online status, listeners, peak, maximum and bitrate. Artist,
     * album and year are emptied, because streams have none.
     */
    private void showTrackInfo(final AudioItem item, final ResolveResult stationInfo) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // ResolveResult.empty() is compared by reference, the same way the metadata
                    // callback in onPrepareDialog checks for an unreadable page.
                    if (stationInfo != null && stationInfo != ResolveResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus is shown as online, and 0 as offline.
                        String status = getString(stationInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, stationInfo.currentListeners,
                                        stationInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last one whose metadata came back empty; a null uri
     * gives false.
     */
    private boolean isNewHtml(final String uri) {
        boolean newHtml = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog keeps its inflated view
     * in infoView so onPrepareDialog can fill it. Cancelling the progress dialog cancels the
     * running lookup and removes the dialog, so the next showDialog builds a fresh one and
     * onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            final LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Podcast31345.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(Podcast31345.this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs each time showDialog shows one of the dialogs. For the info dialog it fills the title,
     * falling back to the no-title string, and shows each of the artist, album, year, station and
     * description sections only when its text is non-empty, hiding heading, rule and text together
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && infoView != null) {
                TextView view = infoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                view = infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                view = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                view = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                view = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                view = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; an immediate scrollTo would have no content height to scroll
                        // within.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the lookup that matches the item. A live stream gets a metadata task unless its
        // uri was the last one that failed. An asset gets an AssetTagTask over a descriptor opened
        // from the app's assets. Anything else gets a RemoteTagTask on its uri. Every path
        // finishes in showTrackInfo or in the tag callback, which each remove this dialog. Without
        // an item, the dialog is removed right away.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(final ResolveResult result) {
                                // a page that could not be read is not asked for again
                                if (result == ResolveResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ResolveResult.empty());
                    return;
                }
                trackInfoItem = item;
                final TagCallback tagCallback = new TagCallback() {
                    @Override
                    public void onTagsLoaded(final AudioItem tags) {
                        // Tag values win over the item's own: the title falls back to the item
                        // title when the tags have none, and album, artist and year become empty
                        // when no tags came back. The description always comes from the item.
                        currentTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                            ? tags.title : item.title;
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetTagTask assetTask = new AssetTagTask(tagCallback);
                    currentTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist.folder;
                        // A non-empty folder is joined in front of the uri, so folder "audio" and
                        // uri "ep1.mp3" give "audio/ep1.mp3"; otherwise the uri is used as the
                        // asset path.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteTagTask remoteTask = new RemoteTagTask(tagCallback);
                currentTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * goto_current_track opens the episode screen at the service's current index when the service
     * holds this list, and shows a toast otherwise. Share prefers the service's now-playing text,
     * unless it equals the no-track string, and appends the playing uri. Without a service it
     * describes the list's current item, and it falls back to the app name. Items not handled here
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        boolean startPrefs = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            if (playlist != null && audioService != null && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1) {
                final int currentTrack = playlist.getCurrentIndex();
                final Intent episodeIntent = new Intent(this, Podcast31345_Episode.class);
                episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                episodeIntent.putExtra("TRACK_INDEX", currentTrack);

                Podcast31345_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(episodeIntent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.hasNowPlaying()) {
                final String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = describeTrack(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppResources.getAppName(Podcast31345.this,
                                toolbarColor));
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (itemId == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.preferences) {
            startPrefs = true;
            result = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expand, so setupList can restore it when the
            // rebuilt list arrives.
            saveScrollState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            result = true;
        }
        if (startPrefs) {

            final Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The mode goes to the service, to the list and to preferences. getRepeatOrOff and the repeat
     * indicator read it back from preferences, so the choice outlasts this screen. A non-empty
     * message is shown through the reused toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences("net.rendavo.yawmalqiyamah.mohamadalarefe.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }

        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * goto_current_track is shown only when the service holds this list and the list has a current
     * index, matching the check its handler makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null && playlist.hasSameId(audioService.getPlaylist())) {
                final int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is removed unless shareVisible. The refresh item is kept only when
     * needRefreshAction and is remembered for the animation. A refresh requested before the menu
     * existed starts animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ServiceController.setUpContentLayout(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and play state are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * For an expandable list, the playlist manager's status decides what happens on return.
     * EXPANDED expands again. SAVED loads the saved copy with a one-day maximum age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ServiceController.reset();
            final PlaylistStatus status = Podcast31345_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A running lookup is cancelled so its callback does not post dialogs to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The save intent carries only the file name. The list itself is published through the
     * manager's static setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.action.SAVE", null, this,
                Podcast31345_PlaylistManager.class);
        saveIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Podcast31345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles; NOT_LOADED leads to an expand.
     */
    private void loadPlaylist(final long maxAgesMillis) {
        final Intent loadIntent = new Intent(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.action.LOAD", null, this,
                Podcast31345_PlaylistManager.class);
        loadIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        loadIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgesMillis);
        startService(loadIntent);
    }

    /**
     * Publishes an empty playlist shell with this screen's id, manual sort, the shuffle order,
     * repeat off and the episode item class, then asks the manager to fill it from the four
     * resource arrays and save it afterwards. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31345_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_PREFIX;
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = AUDIO_ITEM_TYPE_NAME;
        final Playlist currentPlaylist = builder.build();
        Podcast31345_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31345_track_files);
        expandIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31345_track_titles);
        expandIntent.putExtra(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31345_track_descriptions);
        expandIntent.putExtra(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31345_track_types);
        expandIntent.putExtra("net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        expandIntent.putExtra(
                "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The text is stored before the view is touched, so it survives even when the title view is
     * not in the layout yet.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        // without a menu item yet, start the animation once the menu is created
        boolean pending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        }
        // progressActive stays true only when the item was missing, which tells
        // onCreateOptionsMenu to start the animation later.
        progressActive = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * The info dialog's scroll offset is read from its live view, and only while the dialog is
     * open. The other track info fields are saved as they are, so a recreated dialog shows the
     * same content.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                final View view = infoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31345_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Restores dialog and refresh state from the bundle and reads the auto-play index. If the
     * playlist manager is idle, an expandable list is loaded, with a one-day maximum age or 0 when
     * an info dialog was open, and any other list is built at once from the resource arrays and
     * shown. If the manager is busy, its broadcast delivers the list later; the refresh flags are
     * only recomputed on a first start, and the animation starts when it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31345_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so adapter updates skip a full
        // relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarColor == -1) {
            toolbarColor = AppResources.getToolbarColor(this);
        }
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // a pending track-info lookup counts as showing the info dialog
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        if (!Podcast31345_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31345_track_types,
                    R.array.Podcast31345_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The second argument is the maximum age for the saved copy: a day normally, and 0
                // while restoring an open info dialog.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_PREFIX;
                builder.fromResources(this, R.array.Podcast31345_track_files,
                        R.array.Podcast31345_track_titles, R.array.Podcast31345_track_descriptions,
                        R.array.Podcast31345_track_types);
                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = AUDIO_ITEM_TYPE_NAME;
                playlist = builder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Podcast31345_track_types,
                        R.array.Podcast31345_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Podcast31345_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout banner = findViewById(R.id.contentAdLayout);
        ServiceController.setUpContentLayout(this, banner);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchBackgroundColor, final int swatchTitleColor) {
        if (swatchBackgroundColor != -1) {
            toolbarSwatchColor = swatchBackgroundColor;
        }
    }

    /**
     * Re-reads the play mode and offline preference, then binds the audio service, which is
     * created by the bind and not started. The cache service is started as well as bound, so it
     * keeps running after onStop unbinds it. An already bound cache service is pointed at this
     * screen's files again. Each receiver is registered only when its field is null, and onStop
     * clears the fields, so receivers are never registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        offlineCacheEnabled = CachePrefs.isOfflineEnabled();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("net.rendavo.yawmalqiyamah.mohamadalarefe.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent serviceIntent = new Intent(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile(CACHE_FILE);
            cacheService.preloadFile(CACHE_FILE_APP);
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * The order matters. The list is saved unless the manager is already saving or expanding, and
     * the sweep is cancelled. The audio service is unbound. The adapter loses its cache
     * controller, and the cache is saved while cacheService is still set, before the unbind clears
     * it. Then every receiver is removed. The cached views are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast31345_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // Must run before the unbind below sets cacheService to null, or there would be no service
        // left to save from.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

}
