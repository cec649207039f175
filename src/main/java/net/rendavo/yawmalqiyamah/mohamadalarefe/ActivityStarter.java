/*
 * Holds an activity and an intent so that the start can run later, for example when a handler or
 * thread runs this Runnable.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity from another when run.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
