package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, with the stub feed host behind the proxy settings:
 * launches each launcher screen of the manifest and prints its title and rows. An example run,
 * not a test (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ScreenHost host = new ScreenHost();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = host.open(screen).get();
            System.out.println(activity.getTitle());
            for (String row : ScreenHost.rows(activity)) {
                System.out.println("  " + row);
            }
        }
        host.stop();
    }
}
