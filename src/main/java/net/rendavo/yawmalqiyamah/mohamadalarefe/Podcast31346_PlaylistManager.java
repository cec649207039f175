/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static readStatus helpers let
 * other components follow progress without binding to the service. The playlist most recently
 * loaded or expanded is kept in a static field, and expand and save requests work on it, so a load
 * has to succeed before either has anything to act on. Cancel requests are handled in
 * onStartCommand on the main thread, so they can stop a loader or expander that is already running
 * on the worker thread.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31346_PlaylistManager extends IntentService {
	
	public Podcast31346_PlaylistManager() {
		super("Podcast31346_PlaylistManager");
	}
	
	/**
	 * Private preferences file whose only key, written here, is "STATUS", holding a PlaylistStatus
	 * name.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31346.PlaylistManager";
	
	private	LocalBroadcastManager broadcaster;
	
	static final String ACTION_PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31346.PlaylistManager."; 
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * This prefix lacks the Podcast31346 segment used by ACTION_PREFIX, so senders must use the
	 * EXTRA_ constants rather than building keys from ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra."; 

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; 

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 

	// Builds a load request that accepts the playlist file whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31346_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check; leaving the extra out would instead fall
		// back to the 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component of the
	 * process sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);

	}

	private void putStatusPref(String tag, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static so the playlist outlives this service instance: an IntentService stops when its queue
	 * empties, and a later expand or save runs in a new instance.
	 */
	private static Playlist lastPlaylist;
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist loaded) { lastPlaylist = loaded; }
	
	/**
	 * Returns null whenever the file is missing, unreadable, cancelled, failed or too old, leaving
	 * the reason in status; only a fresh playlist is returned and passed on to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long expect_age) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return playlist;
		}
		
		try {

			// Taking the time before loading keeps the load's own duration from counting toward
			// the file's age.
			long now_time = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Cancelled and failed loads leave status at LOADING; onHandleIntent then checks the
			// cancel flags to decide which broadcast to send.
			if (playlistLoader.isCancelled()) {
				// Loading was cancelled
			} else if (playlistLoader.isFailed()) {
				// Loading failed
			} else {
				long file_age = now_time - playlistLoader.timestamp;
				// Example: expect_age 86,400,000 with a timestamp 3,600,000 ms old gives FRESH; a
				// timestamp in the future gives a negative age and so STALE unless expect_age is
				// zero or less.
				if (expect_age <= 0 || (file_age >= 0 && file_age <= expect_age)) {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored strings always come from name() in
	 * putStatusPref, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.LOADING ||
				state == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING ||
				state == PlaylistStatus.EXPANDING);
	}

	/**
	 * The current status name is included so receivers can tell which stage failed, such as
	 * CANCELLED_LOADING versus ERROR_SAVING.
	 */
	private void broadcastError(String file, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null && filename != null && !"".equals(filename))) {
		
			setStatus(PlaylistStatus.SAVING);
	
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	
			if (playlistLoader == null) {
				return;
			}
			
			try {
	
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			} 

		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// If we're in the process of "saving" a playlist, don't cancel it!
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A cancel from onStartCommand may set any of these three markers, so any one of
				// them turns the result into CANCELLED_LOADING even if a playlist was built.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call getLastPlaylist
							// already see this playlist.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;			
			// Read once into a local, since the static field can be replaced by another instance
			// or by setLastPlaylist while expanding.
			final Playlist loaded = lastPlaylist;
			String id = null;
			if (loaded != null) {
				id = loaded.id;
				// The four ids must name string array resources; getStringArray throws
				// Resources.NotFoundException for an id that does not exist, including the default
				// 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename forces false; a null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies location and type settings from the loaded playlist so the
							// added tracks resolve their URLs and files the same way as the
							// existing ones.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.baseUrl = loaded.baseUrl;
							expander.localDir =  loaded.localDir;
							expander.fileExtension =  loaded.fileExtension;
							expander.defaultTrackType =  loaded.defaultTrackType;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before success, so a build finished after a cancel still
				// reports CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later ACTION_SAVE writes the expanded
					// version.
					lastPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcast);

					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override	 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a job already running in onHandleIntent instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
