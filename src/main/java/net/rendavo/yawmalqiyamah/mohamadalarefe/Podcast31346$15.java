package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Listener for resolving one item. A resolved result is passed on to the activity; errors only
 * record a message.
 */
final class Podcast31346$15 implements StreamInfoTask.ResolveListener
{
	final Podcast31346 podcast;
	final AudioItem item;
	
	Podcast31346$15(Podcast31346 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String message, int errCode)
	{
		// only these two error codes keep their message
		if (errCode == -3 || errCode == -1)
		{
			podcast.resolveErrorMessage = message;
		}
	}

	@Override
	public final void onResolved(ResolveResult result)
	{
		Podcast31346.access$2700(podcast, item, result);
	}
}
