/*
 * Copies five tags from a MediaMetadataRetriever whose source is already set, as TagTask does
 * before calling read; every field of the result is non-null.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a missing tag is empty.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for an absent tag, and that becomes an empty string here,
        // so callers can compare or show fields without null checks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
