package net.rendavo.yawmalqiyamah.mohamadalarefe;

final class Podcast31356$16 implements TrackInfoListener {
	final Podcast31356 outer;
	private final AudioItem item;

	Podcast31356$16(Podcast31356 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);

		Podcast31356.access$4800(outer);

		// Title and URL always come from the item. Artist, album and genre come from the track
		// info, or are empty when it is null.
		outer.trackTitle = item.title;
		if (ti != null) {
			outer.trackArtist = ti.artist;
			outer.trackAlbum = ti.album;
			outer.trackGenre = ti.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared, whatever the track info holds.
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		Podcast31356.access$4500(outer);
		outer.trackInfoShown = true;
		Podcast31356.access$5000(outer);
		outer.showDialog(2);
	}
}
