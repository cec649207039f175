package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * The kind of a playlist entry, as named in a screen's track types array.
 */
public enum TrackType {
    /** An audio file at a remote URL. */
    REMOTE,
    /** An audio file in the app's assets, under the playlist's folder. */
    ASSET,
    /** A live stream; it has station info instead of tags. */
    LIVE_STREAM,
    /** An RSS feed whose enclosures become the entries. */
    FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** Reads an array value such as "feed" or "live_stream"; anything unknown is REMOTE. */
    public static TrackType parse(String value) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return REMOTE;
    }
}
