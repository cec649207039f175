package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * What the playlist rows read of the audio cache.
 */
public interface CacheController {

    /** Told of every state change of a cache entry. */
    interface ItemListener {
        void setState(String key, CacheItem.State state);
    }

    /** The kept playback position of an entry in milliseconds, -1 when there is none. */
    int getProgress(String key);

    CacheItem.State getState(String key);
}
