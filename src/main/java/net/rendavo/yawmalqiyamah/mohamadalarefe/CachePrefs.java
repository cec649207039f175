package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.Environment;

/**
 * The audio cache's settings. Downloads are kept on external storage, and are playable offline
 * while it is mounted.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** Downloads need mounted external storage. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isOfflineEnabled() {
        return isStorageAvailable();
    }

    /** Queued entries are downloaded only on request: the app has no setting for automatic downloads. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
