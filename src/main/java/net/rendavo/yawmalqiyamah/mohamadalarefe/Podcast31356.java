/*
 * Shows a podcast screen's playlist and, for any track, an info dialog filled from one of three
 * sources: a live stream's station info, the track's tags, or only the item's own title and
 * address. The factory methods hand the base screen listeners that write the shared track fields,
 * call updateInfoText and set trackInfoShown. Tag and fallback paths first close the progress
 * dialog and clear the lookup, and then rebuild the info dialog. A failed lookup only closes the
 * progress dialog and shows a toast.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

/**
 * Podcast screen 31356: its playlist, and each track's info through its own callbacks.
 */
public class Podcast31356 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveErrorMessage;
    /**
     * Every path that fills these six fields sets all of them, so no value from an earlier track
     * is left behind.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    /** Makes the info dialog's text from the fields. */
    void updateInfoText() {
        setInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    @Override
    protected String getScreenName() {
        return "Podcast31356";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Podcast31356_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagedPlaylist() {
        return Podcast31356_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Podcast31356_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] { R.array.Podcast31356_track_files, R.array.Podcast31356_track_titles,
                R.array.Podcast31356_track_descriptions, R.array.Podcast31356_track_types };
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
        // Station info has no tags, so artist, album and genre are blanked and the station text
        // takes the comment slot.
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = stationText;
        trackUrl = item.uri;
        updateInfoText();
        trackInfoShown = true;
    }

    static final class StationListener implements StreamInfoTask.ResolveListener {
        final Podcast31356 podcast;
        private final AudioItem item;

        StationListener(Podcast31356 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String message, int status) {
            // Only ERROR_FORMAT (-3) and ERROR_CONNECTION (-1) keep their message; an HTTP error
            // (-2) leaves the earlier message in place. StreamInfoTask calls onResolved after
            // every onError, so a failed lookup still reaches showStationInfo, with the empty
            // result.
            if ((status == -3) || (status == -1)) {
                podcast.resolveErrorMessage = message;
            }
        }

        @Override
        public final void onResolved(ResolveResult result) {
            // The resolved result is handed back to the screen together with the item.
            podcast.showStationInfo(item, result);
        }
    }

    static final class TagListener implements TrackInfoListener {
        final Podcast31356 podcast;
        private final AudioItem item;

        TagListener(Podcast31356 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is closed and the lookup cleared before the fields change,
            // whether or not tags were read.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            podcast.clearLookup();

            podcast.trackTitle = item.title;
            // A null info means the tags could not be read, so only the item's title and address
            // are shown.
            if (info != null) {
                podcast.trackArtist = info.artist;
                podcast.trackAlbum = info.album;
                podcast.trackGenre = info.genre;
            } else {
                podcast.trackArtist = "";
                podcast.trackAlbum = "";
                podcast.trackGenre = "";
            }
            podcast.trackComment = "";
            podcast.trackUrl = item.uri;
            podcast.updateInfoText();
            podcast.trackInfoShown = true;
            // removeDialog drops the cached dialog, so showDialog builds it anew with the text
            // just set instead of showing the old one again.
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when there are no tags to wait for: the dialog shows only the item's title and address,
     * with every other field blank.
     */
    static final class Fallback implements Runnable {
        final Podcast31356 podcast;
        private final AudioItem item;

        Fallback(Podcast31356 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            // The old info dialog is removed before the fields change, so the showDialog call at
            // the end builds it from the new text.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            podcast.clearLookup();
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.trackTitle = item.title;
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackGenre = "";
            podcast.trackComment = "";
            podcast.trackUrl = item.uri;
            podcast.updateInfoText();
            podcast.trackInfoShown = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class Failure implements Runnable {
        final Podcast31356 podcast;

        Failure(Podcast31356 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // The track fields and trackInfoShown keep their earlier values; only the progress
            // dialog is closed and the toast shown.
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
