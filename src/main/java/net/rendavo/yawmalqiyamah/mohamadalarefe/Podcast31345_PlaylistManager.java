/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. A load stores its result in the
 * static currentPlaylist; expand then builds a larger playlist from that one and string-array
 * resources, and save writes whichever playlist is current. Cancel intents are caught in
 * onStartCommand on the main thread, where they set flags and cancel the loader or expander that
 * the worker may be running. Every status change is kept in a volatile field and also written to
 * SharedPreferences, so other components can query it through the static readStatus helpers.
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

public class Podcast31345_PlaylistManager extends IntentService
{

	public static final String AUDIO_SERVICE_ACTION_PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.Podcast31345.";

	public static final String ACTION_PREFIX = AUDIO_SERVICE_ACTION_PREFIX + "PlaylistManager.";

	// extra names do not carry the "Podcast31345." part of the action prefix
	public static final String EXTRA_NAME_PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.";

	/**
	 * Drops the trailing dot from ACTION_PREFIX, so "…PlaylistManager." becomes
	 * "…PlaylistManager". The result names the preferences file that holds the status.
	 */
	public static final String PLAYLIST_MANAGER_SERVICE_STATUS_PREFERENCE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	public static final String STATUS_PREFERENCES_KEY = "STATUS";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String ERROR_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String STATUS_EXTRA = EXTRA_NAME_PREFIX + "extra.STATUS";

	public static final String FILENAME_EXTRA = EXTRA_NAME_PREFIX + "extra.FILENAME";

	public static final String PLAYLIST_ID_EXTRA = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";

	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String FILES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";

	public static final String TITLES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and the
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{

		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31345_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on I/O
	 * errors. Cancel and failure set no status, so it stays LOADING. Example: a max age of
	 * 86,400,000 with a file timestamp two days old gives an age of 172,800,000, which exceeds the
	 * max, so the result is STALE and null. A timestamp in the future gives a negative age and is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so time spent loading does not count toward the
				// age.
				long curTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if ((!loader.isCancelled() && !loader.isFailed()))
				{
					long ageMillis = curTimeMillis - loader.timestamp;

					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				return playlist;
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxtWrapper)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PLAYLIST_MANAGER_SERVICE_STATUS_PREFERENCE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREFERENCES_KEY))
			{
				ps = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ps;
	}

	static boolean isExpanding(ContextWrapper ctxtWrapper)
	{
		return (readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper)
	{
		PlaylistStatus ps = readStatus(ctxtWrapper);

		if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING)
		{
			return true;
		}

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper)
	{
		PlaylistStatus ps = readStatus(ctxtWrapper);
		if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING)
		{
			return true;
		}

		return false;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SERVICE_STATUS_PREFERENCE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(statusKey, status.name());
				e.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREFERENCES_KEY, status);
	}

	/**
	 * A null playlist, null filename or empty filename ends as ERROR_SAVING with an error
	 * broadcast. The loader is stored in the field so that a cancel or onDestroy can reach it
	 * during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					// saved successfully
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	public Podcast31345_PlaylistManager()
	{
		super("Podcast31345_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING, the loader is left alone so the write can finish. The expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent. The cancel intent is still passed to super and queued, where
		// onHandleIntent treats it as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
				// is absent. newLoadIntent always sets it to 0.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // error
				}
				Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after the load because a cancel from the main thread may arrive while
				// the load is running.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader itself failed or was cancelled.
				if (pl == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (pl != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast so receivers can fetch it with
					// getCurrentPlaylist.
					currentPlaylist = pl;

					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot so the static field can change without affecting this
				// expansion.
				final Playlist pl = currentPlaylist;
				if (pl != null)
				{
					String id = pl.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four resource IDs.
					final int templateFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int templateTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int templateDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int templateTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off. A null filename passes this check, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist newpl = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);

							if (expander != null)
							{
								String[] files = res.getStringArray(templateFilesResId);
								String[] titles = res.getStringArray(templateTitlesResId);
								String[] descriptions = res.getStringArray(templateDescriptionsResId);
								String[] trackTypes = res.getStringArray(templateTrackTypesResId);

								// The expanded playlist inherits the source playlist's metadata.
								// Only its tracks come from the resource arrays.
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.link = pl.link;

								// The resulting newpl is a separate object, and pl is left
								// unchanged.
								newpl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The main thread may have cancelled the expander during addTracks or build.
					if (expander != null && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (newpl == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(newpl);

					if (newpl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newpl;

						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newpl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast and reports its own result with a
					// separate SAVED or error broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(newpl, filename);
					}
				}
				else
				{
					// Expanding needs a playlist that was loaded or set earlier. Without one, the
					// error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // error
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist so status reads SAVING at once. savePlaylist sets it
				// again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Lets other components put a playlist in place without running a load, for example before an
	 * EXPAND or SAVE intent.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
