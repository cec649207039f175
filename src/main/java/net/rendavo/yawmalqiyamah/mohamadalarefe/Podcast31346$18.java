package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Podcast31346$18 implements Runnable
{
	final Podcast31346 podcast;
	
	Podcast31346$18(Podcast31346 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
