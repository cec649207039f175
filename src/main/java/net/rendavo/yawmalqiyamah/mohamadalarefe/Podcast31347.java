/*
 * Supplies the 31347 screen's name, playlist manager, track arrays and playlist accessors to the
 * shared podcast screen. The station callback hands results to the base. The tag and fallback
 * callbacks, and the base through setStationFields, write six detail fields that updateInfoText
 * joins into the dialog text. The tag and fallback callbacks then remove and reshow the info
 * dialog so it picks up that text. Each callback holds the item it was created for.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

/**
 * Podcast screen 31347: its playlist, and each track's info through its own callbacks.
 */
public class Podcast31347 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveMessage;
    /**
     * The dialog shows these six fields in this order, skipping any that are empty or null.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailUrl;
    /**
     * Becomes true whenever the detail fields are filled for an item.
     */
    boolean showingDetails;

    /** Makes the info dialog's text from the fields. */
    void updateInfoText() {
        // For the fallback, only the title and URL lines remain, because the other four fields are
        // empty.
        setInfoText(detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailUrl);
    }

    @Override
    protected String getScreenName() {
        // Used in the manager's action names and in the file name "Podcast31347_playlist.json".
        return "Podcast31347";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Podcast31347_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The base gets and sets this screen's playlist through this pair of manager accessors.
        return Podcast31347_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Podcast31347_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // Read by position: 0 files, 1 titles, 2 descriptions, 3 track types.
        return new int[] { R.array.Podcast31347_track_files, R.array.Podcast31347_track_titles,
                R.array.Podcast31347_track_descriptions, R.array.Podcast31347_track_types };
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
        // The station text takes the comment slot, so the dialog shows the title, the station text
        // and the URL, and the blank fields are skipped.
        detailTitle = title;
        detailArtist = "";
        detailAlbum = "";
        detailYear = "";
        detailComment = stationText;
        detailUrl = item.uri;
        updateInfoText();
        showingDetails = true;
    }

    /**
     * Keeps the item it was created for, so the resolved result is reported against that same item.
     */
    static final class StationListener implements StreamInfoTask.ResolveListener {
        final Podcast31347 podcast;
        final AudioItem item;

        StationListener(Podcast31347 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // Only the messages of status codes -3 and -1 are kept
            if ((code == -3) || (code == -1))
                podcast.resolveMessage = message;
        }

        @Override
        public final void onResolved(ResolveResult result) {
            // The base clears infoItem while showing this result, so the item kept here is the one
            // passed on.
            podcast.showStationInfo(item, result);
        }
    }

    /**
     * Fills the detail fields from the track info. A null info clears artist, album and year, so
     * values from a previously shown item never remain.
     */
    static final class TagListener implements TrackInfoListener {
        final Podcast31347 podcast;
        final AudioItem item;

        TagListener(Podcast31347 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first, before the fields are rewritten.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The finished lookup is forgotten.
            podcast.clearLookup();
            podcast.detailTitle = item.title;
            if (info != null) {
                podcast.detailArtist = info.artist;
                podcast.detailAlbum = info.album;
                podcast.detailYear = info.year;
            } else {
                podcast.detailArtist = "";
                podcast.detailAlbum = "";
                podcast.detailYear = "";
            }
            // The comment slot is left empty; only station results fill it.
            podcast.detailComment = "";
            podcast.detailUrl = item.uri;
            podcast.updateInfoText();
            podcast.showingDetails = true;
            // Removing the cached dialog makes showDialog build it again with the text just set.
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback without track info: only the title and URL are shown, and every other detail field
     * is cleared so nothing stale remains.
     */
    static final class Fallback implements Runnable {
        final Podcast31347 podcast;
        final AudioItem item;

        Fallback(Podcast31347 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            podcast.clearLookup();
            // Removed before the fields change, so the showDialog at the end builds it from the
            // new text.
            podcast.removeDialog(DIALOG_TRACK_INFO);
            podcast.detailTitle = item.title;
            podcast.detailArtist = "";
            podcast.detailAlbum = "";
            podcast.detailYear = "";
            podcast.detailComment = "";
            podcast.detailUrl = item.uri;
            podcast.updateInfoText();
            podcast.showingDetails = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows a long toast saying that track info is unavailable.
     * The detail fields are left unchanged.
     */
    static final class Failure implements Runnable {
        final Podcast31347 podcast;

        Failure(Podcast31347 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
