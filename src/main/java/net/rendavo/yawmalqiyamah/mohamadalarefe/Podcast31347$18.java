package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

final class Podcast31347$18 implements java.lang.Runnable
{
  final Podcast31347 podcast;

  Podcast31347$18(Podcast31347 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG, so the message stays on screen longer.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
