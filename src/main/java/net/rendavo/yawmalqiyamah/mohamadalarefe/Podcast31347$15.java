package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Keeps the item it was created for, so the resolved result is reported against that same item.
 */
final class Podcast31347$15 implements StreamInfoTask.ResolveListener
{
  final Podcast31347 podcast;
  final AudioItem item;

  Podcast31347$15(Podcast31347 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only the messages of status codes -3 and -1 are kept
    if ((code == -3) || (code == -1))
      this.podcast.resolveMessage = message;
  }

  @Override
  public final void onResolved(ResolveResult result)
  {
    Podcast31347.access$2700(this.podcast, this.item, result);
  }
}
