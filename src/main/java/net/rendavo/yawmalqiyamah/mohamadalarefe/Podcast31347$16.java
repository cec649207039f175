package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Fills the detail fields from the track info. A null info clears artist, album and year, so
 * values from a previously shown item never remain.
 */
final class Podcast31347$16 implements TrackInfoListener
{
  final Podcast31347 podcast;
  final AudioItem item;

  Podcast31347$16(Podcast31347 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.podcast.removeDialog(3);
    Podcast31347.access$4800(this.podcast);
    this.podcast.detailTitle = this.item.title;
    if (info != null)
    {
      this.podcast.detailArtist = info.artist;
      this.podcast.detailAlbum = info.album;
      this.podcast.detailYear = info.year;
    }
    else
    {
      this.podcast.detailArtist = "";
      this.podcast.detailAlbum = "";
      this.podcast.detailYear = "";
    }
    this.podcast.detailComment = "";
    this.podcast.detailUrl = this.item.uri;
    Podcast31347.access$4500(this.podcast);
    this.podcast.showingDetails = true;
    Podcast31347.access$5000(this.podcast);
    this.podcast.showDialog(2);
  }
}
