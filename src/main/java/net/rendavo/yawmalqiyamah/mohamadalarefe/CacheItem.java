package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * One entry of the audio cache: a remote file, where its download is kept, and how far it was
 * played.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public State state = State.NONE;
    /** The download's name in the cache directory. */
    public String fileName = "";
    public boolean downloaded;
    /** A downloaded file that was found on disk and can be played offline. */
    public boolean ready;
    /** Playback position in milliseconds. */
    public int progress;
    /** When the download finished; the oldest go first when the cache is full. */
    public long downloadedMillis;

    public static CacheItem empty() {
        return EMPTY;
    }
}
