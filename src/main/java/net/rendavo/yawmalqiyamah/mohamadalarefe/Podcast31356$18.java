package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.widget.Toast;

final class Podcast31356$18 implements Runnable {
	final Podcast31356 outer;

	Podcast31356$18(Podcast31356 outer) { this.outer = outer; }

	@Override
	public final void run() {
		outer.removeDialog(3);

		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
