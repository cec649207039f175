package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, year and comment are blanked.
 */
final class Podcast31346$17 implements Runnable
{
	final Podcast31346 podcast;
	final AudioItem item;
	
	Podcast31346$17(Podcast31346 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);

		Podcast31346.access$4800(podcast);

		Podcast31346.access$5000(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackComment = "";
		podcast.trackPath = item.uri;
		Podcast31346.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
