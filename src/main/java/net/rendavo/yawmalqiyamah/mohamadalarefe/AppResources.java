package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app-wide values the screens show.
 */
public final class AppResources {

    private AppResources() {
    }

    /** The app's name, as shared when there is nothing better to say. */
    public static String getAppName(Context context, int toolbarColor) {
        return context.getString(R.string.app_name);
    }

    /** The theme's primary color, which the toolbar shows. */
    public static int getToolbarColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
