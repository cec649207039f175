package net.rendavo.yawmalqiyamah.mohamadalarefe;

final class Podcast31356$17 implements Runnable {
	final Podcast31356 outer;
	private final AudioItem item;

	Podcast31356$17(Podcast31356 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast31356.access$4800(outer);
		Podcast31356.access$5000(outer);
		// Same steps as the track-info callback, but with every metadata field except title and
		// URL left empty.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		Podcast31356.access$4500(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
