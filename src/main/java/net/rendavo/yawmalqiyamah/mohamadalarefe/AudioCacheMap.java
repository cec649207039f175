/*
 * Keeps per-URI cache records (state, progress, readiness, file name, download time) in an
 * insertion-ordered map guarded by this object's monitor. The state setters update a record under
 * the lock and then notify itemListener outside it. setDownloaded starts trimToSize, which deletes
 * the files of the oldest other downloads until the total size fits maxBytes, and reports each
 * deletion to deleteListener. toJson and fromJson carry the records to and from the cache file,
 * and merge folds in records from another map.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by URI, with the files downloaded for them in the cache directory.
 * When the downloads outgrow the size limit, the oldest are deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * A shared instance with a zero-byte limit. Recording a second download here would evict the
     * first one as soon as its file has any length.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so the listeners can be set from any thread. Each notify reads the field once into
     * a local, so a listener cleared meanwhile is never called through a null reference.
     */
    public volatile CacheController.ItemListener itemListener;
    public volatile DeleteListener deleteListener;

    private final long maxBytes;
    /**
     * Insertion order fixes the order toJson writes entries in. It also decides ties in
     * trimToSize: of equal download times, the entry tracked first is evicted.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /** @param maxMegabytes the size limit of the downloaded files */
    public AudioCacheMap(int maxMegabytes, DeleteListener deleteListener) {
        // Multiplied as long: a limit of 3000 MB gives 3,145,728,000 bytes, which would overflow
        // an int.
        this.maxBytes = maxMegabytes * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        // Resolved on every call under the shared Podcasts directory of external storage, not the
        // app's private files.
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "net.rendavo.yawmalqiyamah.mohamadalarefe").getAbsolutePath();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Unknown or null keys fall back to CacheItem.empty() instead of null, so getState and
        // isDownloaded read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The caller must hold the lock. A key seen for the first time gets a blank item, so every
     * setter also starts tracking its key.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            track(key).state = state;
        }
        // The listener runs after the lock is released, so its code never runs while holding this
        // map's monitor.
        notifyState(key, state);
    }

    private void notifyState(String key, CacheItem.State state) {
        CacheController.ItemListener listener = itemListener;
        if (listener != null) {
            listener.setState(key, state);
        }
    }

    /** -1 for an entry that is not tracked. */
    public synchronized int getProgress(String key) {
        // isTracked and the lookup run under one reentrant lock, so the entry cannot disappear
        // between them.
        return isTracked(key) ? items.get(key).progress : -1;
    }

    public void setProgress(String key, int progress) {
        // Writes back the item's current state together with the new progress, and notifies
        // listeners with that state.
        setItemProgressState(key, progress, getState(key));
    }

    public void setItemProgressState(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = track(key);
            item.progress = progress;
            item.state = state;
        }
        notifyState(key, state);
    }

    public void setReady(String key, boolean ready) {
        // Clearing readiness maps to NONE, which also discards whatever playback state the item
        // had.
        CacheItem.State state = ready ? CacheItem.State.READY : CacheItem.State.NONE;
        synchronized (this) {
            CacheItem item = track(key);
            item.ready = ready;
            item.state = state;
        }
        notifyState(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /** A new download may push the cache past its limit: the oldest other downloads then go. */
    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            CacheItem item = track(key);
            item.downloaded = downloaded;
            item.ready = downloaded;
            // The download time drives eviction order in trimToSize. It is 0 for an item that is
            // not downloaded.
            item.downloadedMillis = downloaded ? System.currentTimeMillis() : 0;
        }
        if (downloaded) {
            // Runs after the lock is released; trimToSize takes the lock itself in each round.
            // This setter does not notify itemListener.
            trimToSize(key);
        }
    }

    /**
     * Each round sums, under the lock, the on-disk sizes of all downloaded files, keep included.
     * It picks the other downloaded entry with the earliest time, stops if the total fits or there
     * is no candidate, and otherwise unmarks that entry and deletes its file outside the lock.
     * Example: limit 10 MB with A 6 MB (oldest), B 4 MB and a new C 3 MB gives 13 MB, so A goes
     * and 7 MB remains.
     */
    private void trimToSize(String keep) {
        while (true) {
            String oldest = null;
            String path = null;
            synchronized (this) {
                long total = 0;
                long oldestMillis = Long.MAX_VALUE;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    if (!item.downloaded) {
                        continue;
                    }
                    // File.length() is 0 for a missing file, so a download whose file is gone adds
                    // nothing to the total.
                    total += new File(getFilePath(entry.getKey())).length();
                    if (!entry.getKey().equals(keep) && item.downloadedMillis < oldestMillis) {
                        oldestMillis = item.downloadedMillis;
                        oldest = entry.getKey();
                    }
                }
                // When keep is the only download, oldest stays null and the loop ends even if keep
                // alone exceeds the limit.
                if (total <= maxBytes || oldest == null) {
                    return;
                }
                // The path is taken while the entry still holds its file name, before the lock is
                // left.
                path = getFilePath(oldest);
                CacheItem item = items.get(oldest);
                item.downloaded = false;
                item.ready = false;
                item.state = CacheItem.State.NONE;
            }
            // The entry was unmarked first, so the next round no longer counts this file, whatever
            // delete returns.
            boolean result = new File(path).delete();
            notifyState(oldest, CacheItem.State.NONE);
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(oldest, path, result);
            }
        }
    }

    public synchronized void setFileName(String key, String fileName) {
        track(key).fileName = fileName;
    }

    /** The path of an entry's download; a name that is no entry's key is taken as a file name. */
    public synchronized String getFilePath(String keyOrFileName) {
        // A tracked key resolves to its item's fileName; any other string is used as the file name
        // itself.
        String name = isTracked(keyOrFileName) ? items.get(keyOrFileName).fileName : keyOrFileName;
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** The entry's key for a URI, or "" when the URI has no entry. */
    public synchronized String getFileKey(String uri) {
        // Keys are the URIs themselves, so this only checks whether the URI is tracked.
        return isTracked(uri) ? uri : "";
    }

    /** The URI's last path segment, numbered when another entry or file already has it. */
    public synchronized String createUniqueFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URI ending in a slash leaves an empty segment, which becomes audio.
        if (name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the stem, so .mp3 is numbered as .mp3-1.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Suffixes 1, 2 and on are tried until no tracked fileName and no file in the cache
        // directory has the candidate.
        for (int n = 1; isNameTaken(candidate); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * The caller holds the lock. Tracked names count as taken even before their files exist on
     * disk.
     */
    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getCacheDirectory(), name).exists();
    }

    /** Takes the other map's entries that this one lacks or has not downloaded. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and applied under this one, so the two
        // monitors are never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // The other map's CacheItem object is put in as is, so both maps then share that
                // item and see each other's changes to it.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The entries as the cache file keeps them. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes one object holding its key and every item field, with the state
            // stored by enum name for valueOf in fromJson.
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("fileName", item.fileName).put("downloaded", item.downloaded)
                    .put("ready", item.ready).put("progress", item.progress)
                    .put("downloadedMillis", item.downloadedMillis));
        }
        return array.toString();
    }

    public static AudioCacheMap fromJson(String json) throws JSONException {
        // Loaded maps get the default size limit and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // A missing field throws JSONException and an unknown state name throws
            // IllegalArgumentException; either way, the whole file fails.
            item.state = CacheItem.State.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.ready = entry.getBoolean("ready");
            item.progress = entry.getInt("progress");
            item.downloadedMillis = entry.getLong("downloadedMillis");
            // A key repeated in the file keeps its first position but takes the last entry's
            // values.
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
