package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's ad gateway. Ads are not rebuilt here: this is a plain stand-in whose ad hooks show
 * and count nothing. Launching an activity is real.
 */
public final class ServiceController {

    private ServiceController() {
    }

    /** Starts the activity that the starter holds. */
    public static void launch(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    /** Ad stand-in: no banner is placed in the layout. */
    public static void setUpContentLayout(Activity activity, LinearLayout layout) {
    }

    /** Ad stand-in: nothing to record when a screen stops. */
    public static void onActivityStopped(Activity activity) {
    }

    /** Ad stand-in: nothing to reset. */
    public static void reset() {
    }
}
