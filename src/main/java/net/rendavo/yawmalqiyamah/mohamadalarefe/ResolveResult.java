package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * A live stream's station info, as its SHOUTcast status page gives it.
 */
public class ResolveResult {

    private static final ResolveResult EMPTY = new ResolveResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ResolveResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** What a stream without readable station info gives. */
    public static ResolveResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
