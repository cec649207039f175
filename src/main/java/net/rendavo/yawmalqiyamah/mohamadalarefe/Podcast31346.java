/*
 * Plugs the 31346 screen into the shared podcast screen by supplying its name, playlist manager,
 * track arrays and the holder of its playlist. Its three lookup callbacks and its station-field
 * setter all write the same six fields, then join them into the info dialog's text through
 * updateInfoText. The tag and fallback callbacks then rebuild and show the info dialog themselves;
 * for stations, the base's showStationInfo does this after setStationFields. Each callback keeps
 * the item it was made for.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

/**
 * Podcast screen 31346: its playlist, and each track's info through its own callbacks.
 */
public class Podcast31346 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveErrorMessage;
    /**
     * One of the six values the info dialog shows, in this field order. Blank ones are dropped
     * from the text.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set true each time the fields are filled for a track.
     */
    boolean showingTrackInfo;

    /** Makes the info dialog's text from the fields. */
    void updateInfoText() {
        // Empty or null fields leave no line, so a fallback shows only the title and the path.
        setInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    @Override
    protected String getScreenName() {
        // Names the manager's actions and the saved file, which for this screen is
        // "Podcast31346_playlist.json".
        return "Podcast31346";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Podcast31346_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The base reads and replaces this screen's playlist only through this getter and its
        // setter below.
        return Podcast31346_PlaylistManager.getLastPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Podcast31346_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // Order matters: the base sends index 0 as the files, 1 as the titles, 2 as the
        // descriptions and 3 as the types.
        return new int[] { R.array.Podcast31346_track_files, R.array.Podcast31346_track_titles,
                R.array.Podcast31346_track_descriptions, R.array.Podcast31346_track_types };
    }

    @Override
    protected StreamInfoTask.ResolveListener newStationListener(AudioItem item) {
        return new StationListener(this, item);
    }

    @Override
    protected TrackInfoListener newTagListener(AudioItem item) {
        return new TagListener(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Fallback(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Failure(this);
    }

    @Override
    protected void setStationFields(AudioItem item, String title, String stationText) {
        // The station text goes in the comment slot. With artist, album and year blank, the dialog
        // reads the title, then the station text, then the address.
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = stationText;
        trackPath = item.uri;
        updateInfoText();
        showingTrackInfo = true;
    }

    /**
     * Listener for resolving one item. A resolved result is passed on to the activity; errors only
     * record a message.
     */
    static final class StationListener implements StreamInfoTask.ResolveListener {
        final Podcast31346 podcast;
        final AudioItem item;

        StationListener(Podcast31346 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String message, int errCode) {
            // only these two error codes keep their message
            if (errCode == -3 || errCode == -1) {
                podcast.resolveErrorMessage = message;
            }
        }

        @Override
        public final void onResolved(ResolveResult result) {
            // Passes its own item rather than the activity's infoItem, which the base clears while
            // handling this result.
            podcast.showStationInfo(item, result);
        }
    }

    static final class TagListener implements TrackInfoListener {
        final Podcast31346 podcast;
        final AudioItem item;

        TagListener(Podcast31346 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is dismissed before any field changes.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Ends the lookup so the finished task and item are no longer held.
            podcast.clearLookup();

            podcast.trackTitle = item.title;
            // Without info, artist, album and year are blanked instead of keeping the previous
            // track's values.
            if (info != null) {
                podcast.trackArtist = info.artist;
                podcast.trackAlbum = info.album;
                podcast.trackYear = info.year;
            } else {
                podcast.trackArtist = "";
                podcast.trackAlbum = "";
                podcast.trackYear = "";
            }
            // Tag comments are not shown; only station text fills this slot.
            podcast.trackComment = "";
            podcast.trackPath = item.uri;
            podcast.updateInfoText();
            podcast.showingTrackInfo = true;
            // A dialog keeps the message it was built with, so it is removed and built again from
            // the new text.
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and path. Artist, album, year and comment
     * are blanked.
     */
    static final class Fallback implements Runnable {
        final Podcast31346 podcast;
        final AudioItem item;

        Fallback(Podcast31346 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            podcast.clearLookup();

            // Dropping the old info dialog here means the showDialog below builds it from the text
            // set in between.
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.trackTitle = item.title;
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
            podcast.trackComment = "";
            podcast.trackPath = item.uri;
            podcast.updateInfoText();
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows a long toast saying track info is unavailable.
     */
    static final class Failure implements Runnable {
        final Podcast31346 podcast;

        Failure(Podcast31346 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // No field changes, so the info dialog text stays as it last was.
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
