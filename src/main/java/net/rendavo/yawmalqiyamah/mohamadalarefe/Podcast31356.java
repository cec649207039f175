package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Podcast screen 31356: its playlist, and each track's info through its own callbacks
 * (Podcast31356$15 to $18).
 */
public class Podcast31356 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    /** Shows a live stream's station info. */
    static void access$2700(Podcast31356 podcast, AudioItem item, ResolveResult result) {
        podcast.showStationInfo(item, result);
    }

    /** Makes the info dialog's text from the fields. */
    static void access$4500(Podcast31356 podcast) {
        podcast.setInfoText(podcast.trackTitle, podcast.trackArtist, podcast.trackAlbum, podcast.trackGenre,
                podcast.trackComment, podcast.trackUrl);
    }

    /** Ends the lookup. */
    static void access$4800(Podcast31356 podcast) {
        podcast.clearLookup();
    }

    /** Drops the previous info dialog, so the next one shows the new text. */
    static void access$5000(Podcast31356 podcast) {
        podcast.removeDialog(DIALOG_TRACK_INFO);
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
        return new Podcast31356$15(this, item);
    }

    @Override
    protected TrackInfoListener newTagListener(AudioItem item) {
        return new Podcast31356$16(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Podcast31356$17(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Podcast31356$18(this);
    }

    @Override
    protected void setStationFields(AudioItem item, String title, String stationText) {
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = stationText;
        trackUrl = item.uri;
        access$4500(this);
        trackInfoShown = true;
    }
}
