/*
 * Runs an Android service that tracks audio files downloaded into a local cache, keeps each item's
 * state in an AudioCacheMap, and reports every change as a local broadcast. Requests arrive either
 * as start intents or as direct calls through the binder. Downloads, cache saves, cache loads and
 * updates for other cache files are handed to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater, and their result broadcasts come back to the four inner receivers
 * registered in onCreate. Maps for several cache files live in a static registry keyed by file
 * name, so data for a file that was switched away from can be merged back in later instead of
 * being reloaded. The service stays in the foreground while downloads started here are
 * outstanding, and once the last one ends it saves any unsaved changes and removes the
 * notification.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to AudioCache operations through Intents
 */
public class AudioCacheService extends Service implements CacheController
{
	// INTENT ACTIONS
	public static final String ACTION_START = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.START";
	/**
	 * onStartCommand matches each of these actions; START and SET_ITEM are accepted there but do
	 * nothing.
	 */
	public static final String ACTION_SAVE_CACHE = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.action.DELETE";

	// EXTRA KEYS
	public static final String EXTRA_FROM_URI = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FROM_URI";
	public static final String EXTRA_STATUS = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.STATUS";
	public static final String EXTRA_FILE = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FILE";
	public static final String EXTRA_FILENAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.FILENAME";
	public static final String EXTRA_TO_PATH = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.AUDIO_CACHE_FILENAME";
	/**
	 * A save's start time goes out in this extra and is read back from the saver's SAVED result,
	 * where it becomes lastSaveMillis.
	 */
	public static final String EXTRA_TIMESTAMP = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.TOTAL_BYTES";
	/**
	 * Makes a SAVE_CACHE request skip the save unless hasUnsavedChanges reports true.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.ONLY_IF_CHANGED";
	/**
	 * preloadFile sets this on loader requests, and the loader receiver reads it back from LOADED,
	 * FILE_NOT_FOUND and ERROR to choose the merge path instead of the normal load path.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.MERGE_AND_DELETE";
	public static final String EXTRA_KEY = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.KEY";
	public static final String EXTRA_PATH = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.PATH";
	public static final String EXTRA_ACCEPT_HEADER = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.rendavo.yawmalqiyamah.mohamadalarefe.extra.UNACCEPTABLE_MIME_TYPES";

	// BROADCAST ACTIONS
	public static final String BROADCAST_STATUS_CHANGE = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Actions sent through broadcastManager to listeners inside the app. Each carries FROM_URI and
	 * TO_PATH, FILE and STATUS, FILENAME, or ERROR_MESSAGE extras, depending on the helper that
	 * builds it.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast.CANCELLED";

	/**
	 * Shared by all instances and created lazily by registerMap. It holds maps by cache file name,
	 * so a map that was registered earlier can be reused or merged instead of reloaded. While it
	 * is null, findMap treats the registry as empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional extra receiver of item state changes; stateListener calls it after sending its
	 * broadcast, and only when it is not null.
	 */
	private CacheController.ItemListener listener;
	/**
	 * Name of the cache file that the live map belongs to. It is empty until selectFile picks one,
	 * and downloader results compare their AUDIO_CACHE_FILENAME extra with it to decide whether
	 * they concern the live map.
	 */
	private String currentFileName = "";
	/**
	 * While this matches a name, loadFile drops repeat loads of that file. The loader's results
	 * for the file clear it, and onCreate and onDestroy reset it.
	 */
	private String loadingFileName;
	/**
	 * Blocks a second save of the same file until the saver reports back. Only saver results whose
	 * FILENAME equals this value are acted on.
	 */
	private String savingFileName;
	/**
	 * File to load once the current save finishes. The saver receiver loads and clears it, and it
	 * is also cleared when loadFile or a normal LOADED result covers that name.
	 */
	private String pendingFileName = "";

	// receivers
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// saving/loading timestamps
	private long lastChangeMillis;
	/**
	 * lastChangeMillis is stamped by every item state change and by completed loads. This field
	 * holds the start time of the latest save the saver confirmed, and hasUnsavedChanges compares
	 * the two.
	 */
	private long lastSaveMillis;

	// broadcast stuff
	LocalBroadcastManager broadcastManager;

	// downloads
	private Set<String> pendingDownloads;

	// notifications
	private int foregroundCount;
	/**
	 * Posts progress updates under the same id that startForeground uses, so PROGRESS results
	 * refresh the foreground notification in place.
	 */
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and reused, so every update changes the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Listen for auto-delete events
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		// Called by the cache map for items it removes on its own. A success is announced as
		// DELETED and a failure as ERROR, with the key and a formatted message.
		@Override
		public final void onDeleted(String key, String path, boolean result)
		{
			// broadcast result
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The cache map
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Listen for state changes
	 */
	private ItemListener stateListener = new ItemListener()
	{
		// Every state change moves lastChangeMillis forward, which marks the cache dirty and lets
		// saveIfChanged and ONLY_IF_CHANGED saves go ahead. It sends its broadcast through
		// broadcastManager, which onCreate assigns.
		@Override
		public final void setState(String fileKey, CacheItem.State newState)
		{
			// broadcast state changes
			lastChangeMillis = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The state travels as the name of its enum constant.
			intent.putExtra(EXTRA_STATUS, newState.name());
			intent.putExtra(EXTRA_FILE, fileKey);

			broadcastManager.sendBroadcast(intent);

			// pass on to the registered listener
			if (listener != null)
			{
				listener.setState(fileKey, newState);
			}
		}
	};

	/**
	 * Size given to every AudioCacheMap built here (the field initialiser, switchToFile and
	 * onCreate), so changing it changes all of them.
	 */
	static int getDefaultCacheSize()
	{
		final int DEFAULT_MB = 1024;
		return DEFAULT_MB;
	} // End getDefaultCacheSize

	/**
	 * Each call adds one to foregroundCount. The receivers take off one for each DOWNLOADED,
	 * CANCELLED or ERROR result of a pending download and leave the foreground only at zero.
	 * Because the notification id is fixed, a second download replaces the notification rather
	 * than adding one.
	 */
	private void startForegroundWith(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	} // End startForegroundWith

	/**
	 * Lets callers that hold no instance ask for a save. With a service reference it checks for
	 * changes directly. Otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED, and
	 * since no FILENAME is set, the handler falls back to currentFileName.
	 */
	static void saveCacheIfChanged(Context context, AudioCacheService service)
	{
		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	} // End saveCacheIfChanged

	/**
	 * A null map removes the entry, and a null or empty name is ignored. Registering again under
	 * the same name replaces the earlier map.
	 */
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0) return;

		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps == null) return;

		if (map != null)
		{
			cacheMaps.put(fileName, map);
		}
		else
		{
			cacheMaps.remove(fileName);
		}
	} // End registerMap

	/**
	 * Records in private preferences that a cache file is known to be missing, so preloadFile
	 * skips it on later calls. No code here clears the flag.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	} // End markNotFound

	/**
	 * The map is not put into the intent. It is registered in cacheMaps under the file name, where
	 * findMap can reach it. A request for the file already being saved is dropped until a SAVED,
	 * CANCELLED or ERROR result clears savingFileName.
	 */
	private void startSaving(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0) return;

		if (map == null) return;

		if (fileName.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		registerMap(fileName, map);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// This start time becomes lastSaveMillis when SAVED arrives, so changes made after this
		// moment still count as unsaved.
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	} // End startSaving

	/**
	 * If no map is registered for the name, a fresh map becomes live and the saved data is
	 * requested from the loader. When LOADED arrives for the current file, this method runs again
	 * with merging on. If the registry then holds a different map for the name, data collected
	 * meanwhile in the interim live map is merged into it before it takes over.
	 */
	private void switchToFile(String fileName, boolean mergePreviousData)
	{
		AudioCacheMap map = findMap(fileName);

		if (map == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			// The new map is wired to stateListener before it is registered, so state changes on
			// it are broadcast from the start.
			cache.itemListener = stateListener;
			registerMap(fileName, cache);

			// find saved cache information
			loadFile(fileName);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.itemListener = stateListener;

			// Merging happens only when asked for and when the maps differ, so a map never merges
			// into itself. selectFile passes false when leaving a named file, because that data
			// has just been registered and saved under its own name.
			if (mergePreviousData && cache != null && map != cache)
			{
				map.merge(cache);
			}

			cache = map;
		} // End if

		currentFileName = fileName;
	} // End switchToFile

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap findMap(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(fileName);
		}

		return null;
	} // End findMap

	/**
	 * Saves under currentFileName. With an empty name startSaving returns without doing anything,
	 * so the changes stay marked as unsaved.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			long now = System.currentTimeMillis();
			saveCache(currentFileName);
		} // End if
	} // End saveIfChanged

	/**
	 * Sent by startDownload in place of a download when the item's file is already on disk; it
	 * uses the same extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastAlreadyInCache

	/**
	 * Example: a change at 1000 ms followed by a confirmed save that started at 1200 ms gives 1000
	 * > 1200, which is false, so nothing is saved; a further change at 1300 makes it true again.
	 */
	private boolean hasUnsavedChanges()
	{
		// A change counts as saved once a SAVED result arrives for a save started after it, because
		// lastSaveMillis is the time that save started. A state change made while a save is in
		// flight is saved again.
		return lastChangeMillis > lastSaveMillis;
	} // End hasUnsavedChanges

	/**
	 * Returns the notification builder used to show download progress
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Uses the "audio_cache" channel id that onCreate creates. The notification is ongoing and
		// alerts only once, so later progress updates make no sound.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(
					getString(R.string.status_downloading)).setCategory("service").setSmallIcon(
					android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(
					true).setShowWhen(false);
		} // End if

		return notificationBuilder;
	} // End getNotificationBuilder

	/**
	 * Saves the live map whatever name is given. When onStartCommand passes an explicit name that
	 * differs from currentFileName, the live map is also registered under that name.
	 */
	private void saveCache(String fileName)
	{
		startSaving(fileName, cache);
	} // End saveCache

	/**
	 * The set is created lazily, and the receivers set it back to null once it is empty, so
	 * isPending must treat null as "no downloads". Adding the same URI twice leaves a single
	 * entry.
	 */
	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		} // End if

		pendingDownloads.add(uri);
	} // End addPendingDownload

	// =======================
	// Cache items
	// =======================
	@Override
	public final int getProgress(String key)
	{
		// Returns -1 when there is no live map, as happens after onDestroy.
		if (cache != null)
		{
			return cache.getProgress(key);
		}

		return -1;
	} // End getProgress

	public final void setProgress(String key, int value)
	{
		if (cache != null)
		{
			cache.setProgress(key, value);
		}
	} // End setProgress

	public final void setItemProgressState(String key, int progress, CacheItem.State state)
	{
		if (cache != null)
		{
			cache.setItemProgressState(key, progress, state);
		}
	} // End setItemProgressState

	// Called by the FileDownloaderReceiver and the AudioCacheUpdaterReceiver
	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastDownloaded

	public final void setState(String key, CacheItem.State state)
	{
		if (cache != null)
		{
			cache.setState(key, state);
		}
	} // End setState

	/**
	 * Never overwrites and passes no autoplay intent.
	 */
	public final boolean downloadFile(String uri, boolean autoplay)
	{
		return startDownload(uri, false, autoplay, null);
	} // End downloadFile

	/**
	 * Returns true when the URI is already pending, is already cached on disk, or a download was
	 * started. Returns false for a null or empty URI, when there is no live map, or when storage
	 * is unavailable.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending counts as accepted, without a second download or a second
		// foreground count. isPending handles a null URI, which is why this check can come before
		// the validity check.
		if (isPending(uri))
		{
			return true;
		}

		// check if valid URI
		if (cache == null || uri == null || uri.length() <= 0)
		{
			return false;
		}

		if (!overwrite)
		{
			// check if the file has been previously downloaded
			if (cache.isDownloaded(uri))
			{
				// The downloaded flag is not enough on its own; the file must still exist.
				// Otherwise the code falls through and downloads the file again.
				String path = cache.getFilePath(uri);
				File file = new File(path);
				if (file.exists())
				{
					cache.setState(uri, CacheItem.State.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				} // End if
			} // End if
		} // End if

		// make sure files/folder can be downloaded
		if (CachePrefs.isStorageAvailable())
		{
			// QUEUED is set before the downloader starts, and cancelDownload acts only on QUEUED
			// or DOWNLOADING items.
			cache.setState(uri, CacheItem.State.QUEUED);

			// make sure cache directory exists
			File dir = new File(cache.getCacheDirectory());
			dir.mkdirs();

			// set file path
			String uniqueName = cache.createUniqueFileName(uri);
			cache.setFileName(uri, uniqueName);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The cache file name goes out with the download and comes back in every result, which
			// lets the receiver tell results for the live map from those for a file selected
			// earlier.
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if (autoplayIntent != null)
			{
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			} // End if
			intent.putExtra(EXTRA_OVERWRITE, false);

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

			// Taken only for a download that starts, so the service is in the foreground before the
			// downloader service is started, and its DOWNLOADED, CANCELLED or ERROR gives it back.
			startForegroundWith(getNotificationBuilder().setContentText("").build());
			startService(intent);

			// Added after the downloader is started, so later calls with the same URI are caught
			// by isPending. The DOWNLOADING result adds it again, which the set absorbs.
			addPendingDownload(uri);
			return true;
		} // End if

		return false;
	} // End startDownload

	/**
	 * Returns an empty string when there is no live map.
	 */
	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getCacheDirectory();
		}

		return "";
	} // End getCacheDirectory

	@Override
	public final CacheItem.State getState(String key)
	{
		if (cache != null)
		{
			return cache.getState(key);
		}

		return CacheItem.State.NONE;
	} // End getState

	// Called when a cached file has been deleted
	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastDeleted

	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(key, downloaded);
		}
	} // End setDownloaded

	public final void setReady(String key, boolean ready)
	{
		if (cache != null)
		{
			cache.setReady(key, ready);
		}
	} // End setReady

	// Called by the FileDownloaderReceiver, AudioCacheSaverReceiver, and AudioCacheLoaderReceiver
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	} // End broadcastError

	/**
	 * Loads the cache data from file
	 *
	 * @param fileName the cache file to load
	 */
	final void loadFile(String fileName)
	{
		// A repeat request for the file currently loading is dropped. The loader's results for
		// that file clear loadingFileName.
		if (fileName == null || fileName.length() <= 0) return;

		if (fileName.equals(loadingFileName)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);

		loadingFileName = fileName;
		startService(intent);

		// The file is now being loaded, so it is cleared as a pending file to keep the saver
		// receiver from starting it a second time.
		if (fileName.equals(pendingFileName))
		{
			pendingFileName = "";
		} // End if
	} // End loadFile

	// Called when a cached file cannot be deleted
	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileName);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastErrorMessage

	/**
	 * Merges the data of another cache file into the current cache and deletes that file
	 *
	 * @param fileName the cache file to merge
	 */
	public final void preloadFile(String fileName)
	{
		// Names flagged as not found in preferences are skipped, and so is the current file. A
		// LOADED result with MERGE_AND_DELETE then combines that file's registered map with the
		// live one, deletes the file and flags it, so it is never preloaded twice.
		if (fileName.length() <= 0)
		{
			return;
		} // End if

		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			notFound = prefs.getBoolean("notfound_" + fileName, false);
		} // End if

		if (notFound || fileName.equals(currentFileName))
		{
			return;
		} // End if

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	} // End preloadFile

	/**
	 * Selects the file to use for the cache
	 */
	public final void selectFile(String fileName)
	{
		// Leaving a named file first registers and saves the old map under its old name, then
		// makes the new file's map live without merging. When there is no live map, it skips
		// straight to switchToFile.
		if (fileName.length() <= 0)
		{
			return;
		} // End if

		if (cache != null)
		{
			if (fileName.equals(currentFileName))
			{
				return;
			} // End if

			// Merging is on here, so items recorded before any file was chosen are carried into
			// the target's map when one is already registered.
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				// no previous data to save/merge
				switchToFile(fileName, true);
				return;
			} // End if

			// temporarily store the existing cache map so that
			// when the fileName is later accessed we can merge in
			// the data and avoid loading
			registerMap(currentFileName, cache);

			// save this information
			saveCache(currentFileName);
		} // End if

		// switch to a new map
		switchToFile(fileName, false);
	} // End selectFile

	/**
	 * Safe for a null URI and for the null set left when no downloads are pending.
	 */
	final boolean isPending(String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	} // End isPending

	/**
	 * Attempts to cancel the download
	 */
	public final void cancelDownload(String fileName)
	{
		// The argument is sent to the downloader as the item's URI. Only QUEUED or DOWNLOADING
		// items get a CANCEL request, and the downloader's CANCELLED result later sets the state
		// and releases the foreground count.
		if (cache == null) return;

		if (fileName == null || fileName.length() <= 0)
		{
			return;
		} // End if

		CacheItem.State state = cache.getState(fileName);

		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
		{
			Intent intent = new Intent("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fileName);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			startService(intent);
		} // End if
	} // End cancelDownload

	public final boolean deleteFile(String fileName)
	{
		// Returns true once a downloaded item is handled, including one with an empty path where
		// nothing is done. The file itself is deleted later in the background, and a failure is
		// reported only through an ERROR broadcast. Returns false when storage is unavailable or
		// the item is not marked as downloaded.
		if (cache == null) return false;

		if (fileName == null || fileName.length() <= 0) return false;

		if (CachePrefs.isStorageAvailable())
		{
			if (cache.isDownloaded(fileName))
			{
				final String path = cache.getFilePath(fileName);

				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
						{
							@Override
							public final void onDeleteTaskFinished(boolean result)
							{
								// Runs after the background delete finishes; the item is reset
								// only when the delete succeeded.
								if (result)
								{
									cache.setDownloaded(fileName, false);
									cache.setState(fileName, CacheItem.State.NONE);
									broadcastDeleted(fileName, path);
								}
								else
								{
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								} // End if
							} // End onDeleteTaskFinished
						}); // End FileDeleter.DeleteCallback
						fileDeleter.execute(new String[]{path});
					}
					else
					{
						// If the file is already gone, the item is reset to NONE at once and no
						// DELETED broadcast is sent.
						cache.setDownloaded(fileName, false);
						cache.setState(fileName, CacheItem.State.NONE);
					} // End if;
				} // End if

				return true;
			} // End if
		} // End if

		return false;
	} // End deleteFile

	public final CacheItem getItem(String _uri)
	{
		// Returns CacheItem.empty() rather than null when there is no live map.
		if (cache != null)
		{
			return cache.getItem(_uri);
		}

		return CacheItem.empty();
	} // End getItem

	public final boolean isTracked(String uri)
	{
		if (cache != null)
		{
			return cache.isTracked(uri);
		}

		return false;
	} // End isTracked

	public final boolean isDownloaded(String uri)
	{
		if (cache != null)
		{
			return cache.isDownloaded(uri);
		}

		return false;
	} // End isDownloaded

	// Finds the local file path from an external URI
	public final String getFilePath(String uri)
	{
		if (cache != null)
		{
			return cache.getFilePath(uri);
		}

		return "";
	} // End getFilePath

	// Finds the local item key from an external URI
	public final String getFileKey(String uri)
	{
		if (cache != null)
		{
			return cache.getFileKey(uri);
		}

		return "";
	} // End getFileKey

	// Called by the AudioCacheLoaderReceiver
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastLoaded

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a LocalBinder built around this instance; that is how the direct methods
		// such as selectFile and startDownload are reached.
		return new LocalBinder<>(this);
	} // End onBind

	@Override
	public void onCreate()
	{
		// Sets up everything the rest of the class relies on: broadcastManager for every broadcast
		// helper, the notification channel, a live map wired to stateListener, and the four result
		// receivers. The null check on each receiver prevents registering it twice.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName,
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and no badge, lights or vibration, so
			// progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		} // End if

		// initialize cache
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		} // End if
		cache.itemListener = stateListener;

		// create receivers
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			} // End if
		} // End if

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Cleared at registration so a new instance never thinks a save is already in
				// progress.
				savingFileName = "";
			} // End if
		} // End if

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			} // End if
		} // End if

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			} // End if
		} // End if
	} // End onCreate

	@Override
	public void onDestroy()
	{
		// destroy receivers
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		} // End if

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		} // End if

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		} // End if

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		} // End if

		// save the cache, if necessary
		saveIfChanged();

		// destroy cache
		if (cache != null)
		{
			cache.itemListener = null;
			cache.deleteListener = null;
		} // End if
		cache = null;

		super.onDestroy();
	} // End onDestroy

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	} // End onLowMemory

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread and returns START_NOT_STICKY, so the system does not restart the
		// service with a null intent after killing it. SAVE_CACHE and LOAD_CACHE fall back to
		// currentFileName when no FILENAME is given.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			} // End if

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			} // End if
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			} // End if

			loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The value is null when the extra is absent; startDownload then leaves it out of the
			// downloader intent.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFile(uri);
		} // End if

		return START_NOT_STICKY;
	} // End onStartCommand

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	} // End onTaskRemoved

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	} // End onUnbind

	// Called by the AudioCacheSaverReceiver and the AudioCacheLoaderReceiver
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	} // End broadcastCancelled

	/**
	 * Handles the downloader's five result actions. A result applies to the live map when it was
	 * started for currentFileName or when the live map already tracks the URI. A DOWNLOADED result
	 * for another cache file is also passed to AudioCacheUpdater so that file's saved data is
	 * updated.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean currentFile = false;
			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (fileName != null && fileName.equals(currentFileName))
			{
				currentFile = true;
			}

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setState(uri, CacheItem.State.DOWNLOADING);

					addPendingDownload(uri);

					// broadcast new status
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FROM_URI, uri);
					broadcast.putExtra(EXTRA_TO_PATH, path);

					broadcastManager.sendBroadcast(broadcast);
				} // End if
			} // End if

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0)
				{
					return;
				} // End if

				if (currentFile || cache.isTracked(uri))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					// item is downloaded and ready to play
					cache.setDownloaded(uri, true);
					cache.setState(uri, CacheItem.State.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
						} // End if
					} // End if

					// Worked out before the URI leaves pendingDownloads, because isPending would
					// return false afterwards. Example: with two downloads running,
					// foregroundCount is 2; the first DOWNLOADED drops it to 1 and keeps the
					// notification, and the second drops it to 0, which saves and stops the
					// foreground.
					boolean needsForegroundUpdate = currentFile || isPending(uri);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					// broadcast new path
					broadcastDownloaded(uri, path);

					if (needsForegroundUpdate)
					{
						foregroundCount -= 1;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;

							// Unsaved changes are written before the service leaves the
							// foreground.
							saveIfChanged();
							stopForeground(true);
						}
					} // End if
				} // End if

				// This also runs when the block above has already handled a tracked URI, as long
				// as the download was started for another cache file.
				if (!currentFile)
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
					{
						// this download belongs to a different cache file
						Intent intentSaver = new Intent(
								"net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							// All downloader extras are passed on. The updater receiver later
							// reads AUTOPLAY and AUTOPLAY_INTENT from its SAVED result, and it
							// releases the foreground count only if the key is still pending,
							// meaning the block above did not already release it.
							intentSaver.putExtras(intent.getExtras());
						} // End if
						intentSaver.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
						intentSaver.putExtra(AudioCacheService.EXTRA_KEY, uri);
						intentSaver.putExtra(AudioCacheService.EXTRA_PATH, path);
						ContextCompat.startForegroundService(AudioCacheService.this, intentSaver);
					} // End if
				} // End if
			} // End if

			// Only the last path segment is shown, split on '/' first and then on '\\'. For
			// example, "/data/cache/a1.mp3" is shown as "a1.mp3". The byte counts are passed to
			// setProgress as ints.
			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					if (path != null)
					{
						int start = path.lastIndexOf('/');
						if (start < 0)
						{
							start = path.lastIndexOf('\\');
						} // End if

						if (start >= 0)
						{
							path = path.substring(start + 1);
						} // End if
					}
					else
					{
						path = "";
					} // End if

					Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)totalBytes,
							(int)progressBytes, false).build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				} // End if
			} // End if

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
				{
					// The state changes for any tracked item, but the foreground count is released
					// only for downloads of the current file or ones still pending, which matches
					// the increment made in startDownload.
					cache.setState(uri, CacheItem.State.CANCELLED);

					if (!currentFile && !isPending(uri))
					{
						return;
					} // End if

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					} // End if

					foregroundCount -= 1;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					} // End if
				} // End if
			} // End if

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
				{
					cache.setState(uri, CacheItem.State.ERROR);

					String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A message from the downloader is passed on; without one, the generic
					// broadcastError is sent instead.
					if (error != null && error.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);

						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					} // End if

					if (!currentFile && !isPending(uri))
					{
						return;
					} // End if

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					} // End if

					foregroundCount -= 1;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					} // End if
				} // End if
			} // End if
		} // End onReceive
	} // End FileDownloaderReceiver


	/**
	 * Each of the three outcomes is ignored unless it names the file this instance is saving. Each
	 * clears savingFileName so the next startSaving for that file can run, and then loads any file
	 * waiting in pendingFileName. Only SAVED moves lastSaveMillis.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					// If the timestamp were missing, 0 would be stored, and any change at all
					// would then count as unsaved.
					lastSaveMillis = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(broadcast);

					savingFileName = "";

					// check if the file needs to be loaded
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					} // End if
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					// clear saving flag
					savingFileName = "";

					// check if the file needs to be loaded
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					} // End if
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();

					// clear saving flag
					savingFileName = "";

					// check if the file needs to be loaded
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					} // End if
				} // End if
			} // End if
		} // End onReceive
	} // End AudioCacheSaverReceiver


	/**
	 * LOADED either merges a preloaded file into the live map (MERGE_AND_DELETE) or, for the
	 * current file, switches to its freshly loaded map. A normal load for a file that is no longer
	 * current is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() <= 0)
				{
					return;
				} // End if

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					if (!fileName.equals(currentFileName))
					{
						AudioCacheMap map = findMap(fileName);
						if (map != null)
						{
							// merge previous data
							map.deleteListener = deleteListener;
							map.itemListener = stateListener;
							// Live data is merged into the loaded map, which then becomes live and
							// is registered under currentFileName. The preloaded file's registry
							// entry, its disk file and any future preloads of it are then removed.
							if (map != cache && cache != null)
							{
								map.merge(cache);
							} // End if
							cache = map;
							registerMap(currentFileName, cache);

							// delete the file from disk
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public final void onDeleteTaskFinished(boolean result)
									{
									}
								});
								fileDeleter.execute(new String[]{path});
							} // End if

							markNotFound(AudioCacheService.this, fileName);
							if (fileName != null && fileName.length() > 0 && cacheMaps != null)
							{
								cacheMaps.remove(fileName);
							} // End if

							// Marks the merged data as changed, so the next saveIfChanged writes
							// it under the current file name.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
						} // End if
					} // End if
				}
				else if (fileName.equals(currentFileName))
				{
					// load previous cache map
					switchToFile(fileName, true);

					if (fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					} // End if

					// Loaded data counts as changed, so the next saveIfChanged writes it out again
					// under this name.
					lastChangeMillis = System.currentTimeMillis();

					broadcastLoaded(fileName);

					loadingFileName = "";
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(loadingFileName))
				{
					return;
				} // End if

				broadcastCancelled(fileName);
				loadingFileName = "";
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// For a preload, the missing file is flagged so preloadFile will not ask for it
				// again. For a normal load, it is reported as an error only when it is the load in
				// progress.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName == null || !fileName.equals(loadingFileName))
					{
						return;
					} // End if

					broadcastError();

					loadingFileName = "";
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors from a preload are dropped without any broadcast; only an error for the
				// load in progress is reported.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete)
				{
					if (fileName == null || !fileName.equals(loadingFileName))
					{
						return;
					} // End if

					broadcastError();

					loadingFileName = "";
				} // End if
			} // End if
		} // End onReceive
	} // End AudioCacheLoaderReceiver

	/**
	 * Handles results from AudioCacheUpdater for downloads that belonged to another cache file.
	 * SAVED fires autoplay and announces DOWNLOADED, and when the key is still pending it also
	 * releases one foreground count. CANCELLED and ERROR only release the count for pending keys
	 * and broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0)
				{
					return;
				} // End if

				String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							// ignore
						}
					} // End if
				} // End if

				// The key is still pending only when the downloader receiver did not track the
				// URI, because otherwise it already removed the key and released the count.
				boolean needsForegroundUpdate = isPending(key);
				if (needsForegroundUpdate)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					// The broadcast goes out before the foreground count is released, the same
					// order as in the downloader receiver.
					broadcastDownloaded(key, path);

					foregroundCount -= 1;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;

						saveIfChanged();
						stopForeground(true);
					} // End if
				}
				else
				{
					broadcastDownloaded(key, path);
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0)
				{
					return;
				} // End if

				if (!isPending(key))
				{
					return;
				} // End if

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				} // End if

				foregroundCount -= 1;
				if (foregroundCount <= 0)
				{
					foregroundCount = 0;

					saveIfChanged();

					stopForeground(true);
				} // End if
			}
			else if ("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0)
				{
					return;
				} // End if

				if (!isPending(key))
				{
					return;
				} // End if

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				} // End if

				foregroundCount -= 1;
				if (foregroundCount <= 0)
				{
					foregroundCount = 0;

					saveIfChanged();

					stopForeground(true);
				} // End if
			} // End if
		} // End onReceive
	} // End AudioCacheUpdaterReceiver
} // End AudioCacheService
