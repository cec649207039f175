package net.rendavo.yawmalqiyamah.mohamadalarefe;

final class Podcast31346$16 implements TrackInfoListener
{
	final Podcast31346 podcast;
	final AudioItem item;

	Podcast31346$16(Podcast31346 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(3);

		Podcast31346.access$4800(podcast);

		podcast.trackTitle = item.title;
		// Without info, artist, album and year are blanked instead of keeping the previous track's
		// values.
		if (info != null)
		{
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		}
		else
		{
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackComment = "";
		podcast.trackPath = item.uri;
		Podcast31346.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast31346.access$5000(podcast);
		podcast.showDialog(2);
	}
}
