package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Podcast screen 31346: its playlist, and each track's info through its own callbacks
 * (Podcast31346$15 to $18).
 */
public class Podcast31346 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;

    /** Shows a live stream's station info. */
    static void access$2700(Podcast31346 podcast, AudioItem item, ResolveResult result) {
        podcast.showStationInfo(item, result);
    }

    /** Makes the info dialog's text from the fields. */
    static void access$4500(Podcast31346 podcast) {
        podcast.setInfoText(podcast.trackTitle, podcast.trackArtist, podcast.trackAlbum, podcast.trackYear,
                podcast.trackComment, podcast.trackPath);
    }

    /** Ends the lookup. */
    static void access$4800(Podcast31346 podcast) {
        podcast.clearLookup();
    }

    /** Drops the previous info dialog, so the next one shows the new text. */
    static void access$5000(Podcast31346 podcast) {
        podcast.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected String getScreenName() {
        return "Podcast31346";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Podcast31346_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagedPlaylist() {
        return Podcast31346_PlaylistManager.getLastPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Podcast31346_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] { R.array.Podcast31346_track_files, R.array.Podcast31346_track_titles,
                R.array.Podcast31346_track_descriptions, R.array.Podcast31346_track_types };
    }

    @Override
    protected StreamInfoTask.ResolveListener newStationListener(AudioItem item) {
        return new Podcast31346$15(this, item);
    }

    @Override
    protected TrackInfoListener newTagListener(AudioItem item) {
        return new Podcast31346$16(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Podcast31346$17(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Podcast31346$18(this);
    }

    @Override
    protected void setStationFields(AudioItem item, String title, String stationText) {
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = stationText;
        trackPath = item.uri;
        access$4500(this);
        showingTrackInfo = true;
    }
}
