/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. Load reads a file through
 * a PlaylistLoader and checks its age. Expand builds a full playlist from string-array resources
 * through a PlaylistExpander seeded with the current playlist's metadata, and save writes the
 * current playlist through a PlaylistLoader. Cancel requests arrive on the main thread in
 * onStartCommand, which flags the running loader or expander. The current playlist lives in a
 * static field shared by all instances, and every status change is written to shared preferences
 * so other components can query it through the static helpers.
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

import net.rendavo.yawmalqiyamah.mohamadalarefe.Playlist.PlaylistExpander;
import net.rendavo.yawmalqiyamah.mohamadalarefe.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31347_PlaylistManager extends IntentService {
	public static final String BROADCAST_PLAYLIST_LOADED = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_LOAD = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Default maximum playlist age when a load intent has no age extra: one day.
	 */
	static final long DEFAULT_REFRESH_INTERVAL_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Shared-preferences file holding the last status under KEY_STATUS, read by getStatus even
	 * after the service has stopped.
	 */
	private static final String PREFS_NAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance. Only broadcastLoaded and updatePlaylist set
	 * it, and expand and save both read it, so they need an earlier successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public static final String getPrefix() {
		return "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31347.PlaylistManager.";
	}
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Assigned on the worker thread but read in onStartCommand on the main thread, so a cancel
	 * sees the object currently in use.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Podcast31347_PlaylistManager() {
		super("Podcast31347_PlaylistManager");
	}

	// Loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns off the staleness test in loadPlaylist, because that test runs only
		// when maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this, and it is set before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand already running on the worker. The cancel intent is still queued
		// afterwards, where onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day. Zero or a negative value disables the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_REFRESH_INTERVAL_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist finished just
					// before the cancel is discarded and reported as an error with status
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// Reached when loadPlaylist returned null without a cancel; the broadcast
						// carries the status it left, such as STALE or NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save. A null filename keeps the extra's value,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts with the current playlist's id and title, and
							// the remaining metadata is copied before tracks are added, so the
							// expanded playlist keeps the same identity.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
								final String[] audioUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.link = unexpandedPlaylist.link;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								
								// The four resource arrays are handed over together, and build
								// produces the new playlist.
								playlist = expander.addTracks(audioUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion wins over a built playlist, which is then dropped.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist here, before it replaces the
						// current playlist.
						AudioService.onPlaylistExpanded(playlist);
						updatePlaylist(playlist, filename, saveAfterExpanding);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the static current playlist, not one carried in the intent. A null
				// playlist ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancel a loader or expander that is still running. A loader is
		// left alone while it is saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		// Unlike the loader, the expander is cancelled whatever the status, but only while it is
		// running or pending.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Returns null unless the file loads without cancel or failure and passes the age test. Every
	 * other outcome leaves its reason in status, and a FRESH load also notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
	
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				
				final long lastModified = loader.timestamp;
				final long age = (now - lastModified);
				
				// Example: with a one-day limit (86,400,000 ms), a file written 25 hours ago has
				// an age of 90,000,000 ms and is STALE. A timestamp in the future gives a negative
				// age and is also treated as STALE.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// Called before broadcastLoaded sets the current playlist and sends the broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during the save marks this saving loader.
			// onDestroy leaves it alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updatePlaylist(Playlist playlist, String filename, boolean saveAfterExpanding) {
		Intent intent;
		
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(Podcast31347_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as broadcastLoaded: the current playlist changes before receivers are
			// told.
			setCurrentPlaylist(playlist);
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);

			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Podcast31347_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell STALE, NOT_FOUND or ERROR_LOADING apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast31347_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells which step failed or was cancelled. Filename and id are added only when
		// the caller knows them.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ((playlistId != null)) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step. The static helpers read only the
	 * persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, which blocks only the worker thread, since
				// setStatus is called only from onHandleIntent paths.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast31347_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise it returns the last value any
	 * instance wrote, even if that instance has since been destroyed.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		return getStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expand is under way, judged only from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = getStatus(ctxtWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = getStatus(ctxtWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
