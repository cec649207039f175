/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks taken from string-array resources, and saves a
 * playlist back to a file. Each job records its progress as a PlaylistStatus. The status is held
 * in a field and also written to private SharedPreferences, so static helpers such as readStatus
 * and isExpanding can query it without a service instance. Results go out as local broadcasts
 * carrying the file name, playlist id or status name, and the loaded or expanded playlist is kept
 * in a static field for the rest of the app. A cancel intent is acted on in onStartCommand, ahead
 * of the queue, and sets flags that onHandleIntent checks after each long step.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31356_PlaylistManager extends IntentService {

    /**
     * These are the actions this service accepts; CANCEL_ACTION does its work in onStartCommand,
     * so it does not wait behind jobs already queued.
     */
    public static final String LOAD_PLAYLIST_ACTION = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.action.CANCEL";

    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers in this process
     * get them, and each send method adds CATEGORY_DEFAULT.
     */
    public final static String PLAYLIST_LOADED_BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_EXPANDED_BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_NOT_LOADED_BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED_BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_ERROR_BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.broadcast.ERROR";
    
    /**
     * Every extra key starts with this prefix; the private keys can only be put into an intent by
     * code in this class.
     */
    private final static String EXTRA_PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * The stored status outlives the service, so readStatus still reports the last recorded state
     * after the service has stopped.
     */
    private final static String PREFERENCES_NAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager";
    private final static String PREFERENCES_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * these objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent sets this flag, every later load or expand handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    
    // Current status of the PlaylistManager, also kept in the SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is static so it outlives service instances; the loaded and expanded send methods
     * set it just before broadcasting, so receivers can fetch the playlist through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Podcast31356_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast31356_PlaylistManager");
    }
    
    /**
     * This matches the start of every action and broadcast string declared above.
     */
    public static String getActionPrefix() {
        return "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31356.PlaylistManager.";
    }
    
    /**
     * The max age of 0 turns off the staleness check, so a file loaded through this intent is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Podcast31356_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled or failed, or the file is stale, missing or
     * unreadable. Every null result except cancellation or stopping also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Create the loader for the Playlist object
        loader = new Playlist.PlaylistLoader();
        if(loader == null) return null;
        
        try {
            // The start time is taken before reading, so the time spent loading does not count
            // toward the file's age.
            long startTime = System.currentTimeMillis();
            // Read the given file
            loader.load(this, filename);
            
            // Nothing to return if the loader was cancelled or failed
            if(loader.isCancelled() || loader.isFailed()) return null;
            
            // Example: with maxAgeMillisecs of one day (86400000), a file stamped 25 hours before
            // startTime has an age of 90000000 and is STALE; a timestamp later than startTime
            // gives a negative age, which is also treated as stale.
            long age = startTime - loader.timestamp;
            if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            // FRESH is stored before AudioService is told about the playlist, and the playlist is
            // only published to receivers later, in sendPlaylistLoaded.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the loaded playlist
            AudioService.onPlaylistLoaded(playlist);
        
        } catch (FileNotFoundException e) {
            // A missing file is recorded as NOT_FOUND rather than as ERROR_LOADING; in both cases
            // null is returned.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty name, or an IOException all end in ERROR_SAVING and an error broadcast that carries
     * the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ( playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Create the loader that writes the Playlist object
            loader = new Playlist.PlaylistLoader(playlist);
            
            if(loader == null) return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                
                // Returning here skips the error reporting below, which every other path reaches.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * Reads the status last recorded by any instance and gives UNKNOWN when nothing is stored;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREFERENCES_STATUS)) {
                String statusString = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    
    /**
     * Keeps the field and the stored copy in step; the field feeds EXTRA_STATUS in broadcasts, and
     * the stored copy serves readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS, status);
    }
    
    private void saveStatus(String preferencesKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) return;
        editor.putString(preferencesKey, status.name());
        // commit writes synchronously, so the new status is stored before the job moves on to its
        // next step.
        editor.commit();
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These checks read the stored status, not a live instance, so they work whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster is created once here, and every send method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop loader job
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander is cancelled whatever the current status is.
        if( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        
        final String action = intent.getAction();

        if(LOAD_PLAYLIST_ACTION.equals(action)) {
            // LOADING is stored before any check, so isLoadingOrExpanding reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            
            // Load only if it is newer than 24 hours
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // DAY_IN_MILLIS applies only when the extra is absent; createLoadIntent always puts 0,
            // which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Loading may have been cancelled in the meantime
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            // onDestroy can cancel the loader without setting the flag, so the loader and any
            // expander left from an earlier job are checked as well, before a null result could be
            // reported as not loaded.
            if( (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            // The not-loaded broadcast carries the status field: STALE, NOT_FOUND or ERROR_LOADING
            // as set by loadPlaylist, or still LOADING when the loader reported failure.
            if(playlist != null)
                sendPlaylistLoaded(playlist, filename);
            else
                sendPlaylistNotLoaded(filename);
            
        } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            // Expansion starts from the static current playlist, so an earlier load or expansion
            // must have set it.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            final String currentPlaylistId = playlist.id;

            // A missing extra yields 0, which is not a valid resource id, so getStringArray below
            // throws Resources.NotFoundException.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Only the empty string is excluded here, so a null file name passes this test;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean needToSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expanding may have been cancelled in the meantime
            Playlist expandedPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            } else {
                if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander takes id, title, author, image, description and link from
                        // the current playlist; addTracks then receives the four resource arrays,
                        // and build returns the new playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
            }
            
            // This is checked after building, so a cancel that reaches the expander while it works
            // still discards the result.
            if( (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, currentPlaylistId);
                return;
            }
            
            // The order matters: the status becomes EXPANDED and AudioService hears of the
            // playlist before the broadcast, and saving runs last, switching the status to SAVING
            // and then to SAVED or ERROR_SAVING.
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Let the audio service know the playlist was expanded
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if(expandedPlaylist != null)
                    sendPlaylistExpanded(expandedPlaylist);
                
                if(needToSave)
                    savePlaylist(expandedPlaylist, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, currentPlaylistId);
            }
        } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            // SAVING is also set here so that isSavingOrExpanding reports true even when the
            // playlist or name is missing and the save fails at once.
            setStatus(PlaylistStatus.SAVING);
            
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist( playlist, fileName );
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand
        }

    }

    
    /*
     * Sends message to all audiences of the broadcast
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        // The playlist is put into the static field before the broadcast, and only its id travels
        // in the intent.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, receivers find the expanded playlist through getCurrentPlaylist, not in
        // the intent.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * status.name() tells receivers why the job ended; the file name and id are added only when
     * known, so receivers must allow for either to be absent.
     */
    private void sendError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /*
     * Handles cancelling of operations
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent works through queued intents one by one; handling cancel here lets it
        // reach the job in progress.
        if(intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if(CANCEL_ACTION.equals(action)) {
            // The flag covers the gap before a loader or expander exists, and the direct state
            // change and cancel() reach one that is already working.
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The cancel intent is still passed to IntentService and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
