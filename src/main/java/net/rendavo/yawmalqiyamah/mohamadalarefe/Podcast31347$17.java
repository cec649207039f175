package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Fallback without track info: only the title and URL are shown, and every other detail field is
 * cleared so nothing stale remains.
 */
final class Podcast31347$17 implements java.lang.Runnable
{
  final Podcast31347 podcast;
  final AudioItem item;

  Podcast31347$17(Podcast31347 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast31347.access$4800(this.podcast);
    Podcast31347.access$5000(this.podcast);
    this.podcast.detailTitle = this.item.title;
    this.podcast.detailArtist = "";
    this.podcast.detailAlbum = "";
    this.podcast.detailYear = "";
    this.podcast.detailComment = "";
    this.podcast.detailUrl = this.item.uri;
    Podcast31347.access$4500(this.podcast);
    this.podcast.showingDetails = true;
    this.podcast.showDialog(2);
  }
}
