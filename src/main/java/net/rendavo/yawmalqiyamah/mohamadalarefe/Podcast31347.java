package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Podcast screen 31347: its playlist, and each track's info through its own callbacks
 * (Podcast31347$15 to $18).
 */
public class Podcast31347 extends PodcastTrackInfoActivity {

    /** The station-info lookup's last error message. */
    String resolveMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailUrl;
    boolean showingDetails;

    /** Shows a live stream's station info. */
    static void access$2700(Podcast31347 podcast, AudioItem item, ResolveResult result) {
        podcast.showStationInfo(item, result);
    }

    /** Makes the info dialog's text from the fields. */
    static void access$4500(Podcast31347 podcast) {
        podcast.setInfoText(podcast.detailTitle, podcast.detailArtist, podcast.detailAlbum, podcast.detailYear,
                podcast.detailComment, podcast.detailUrl);
    }

    /** Ends the lookup. */
    static void access$4800(Podcast31347 podcast) {
        podcast.clearLookup();
    }

    /** Drops the previous info dialog, so the next one shows the new text. */
    static void access$5000(Podcast31347 podcast) {
        podcast.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected String getScreenName() {
        return "Podcast31347";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Podcast31347_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagedPlaylist() {
        return Podcast31347_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Podcast31347_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] { R.array.Podcast31347_track_files, R.array.Podcast31347_track_titles,
                R.array.Podcast31347_track_descriptions, R.array.Podcast31347_track_types };
    }

    @Override
    protected StreamInfoTask.ResolveListener newStationListener(AudioItem item) {
        return new Podcast31347$15(this, item);
    }

    @Override
    protected TrackInfoListener newTagListener(AudioItem item) {
        return new Podcast31347$16(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Podcast31347$17(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Podcast31347$18(this);
    }

    @Override
    protected void setStationFields(AudioItem item, String title, String stationText) {
        detailTitle = title;
        detailArtist = "";
        detailAlbum = "";
        detailYear = "";
        detailComment = stationText;
        detailUrl = item.uri;
        access$4500(this);
        showingDetails = true;
    }
}
