/*
 * Carries one playlist track's address, texts and TrackType between components as a Parcelable.
 * isRemote and isLocal judge by URI prefix, isAsset by type, and isSameTrack compares addresses.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. Its address is uri: a remote URL, an asset path or a local file.
 */
public class AudioItem implements Parcelable {

    /**
     * One shared instance, so every caller of empty() receives the same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Only http and https count as remote. A relative path passes neither this test nor
        // isLocal.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Two items are the same track when they have the same address. */
    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null or empty address never matches, so two blank items, such as two results of
        // empty(), are not the same track.
        return a != null && b != null && a.uri != null && a.uri.length() > 0 && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes last, by enum name, after six strings; createFromParcel must read them in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type given here is overwritten by the name read after the other strings. valueOf
            // throws if that name is unknown.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.REMOTE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
