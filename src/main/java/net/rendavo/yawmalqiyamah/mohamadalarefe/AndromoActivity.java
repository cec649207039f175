package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: its layout comes from the setContentView() hook, the toolbar serves as
 * action bar, and Up leads back to the screen's parent when one is reachable, or closes a detail
 * screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screen among the classes that the app lists for its top level. */
    public static class NavigationHelper {

        /**
         * With material navigation a screen has a parent when it is not itself on the top level
         * and the first top-level class is a screen of this app.
         */
        public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            String parent = getParentClassName(activity);
            return "material".equals(navigationStyle) && parent != null;
        }

        String getParentClassName(AndromoActivity activity) {
            String[] classes = activity.getParentClassNamesArray();
            if (classes == null || classes.length == 0) {
                return null;
            }
            for (String name : classes) {
                if (name.equals(activity.getClass().getName())) {
                    return null;
                }
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, classes[0]), 0);
                return classes[0];
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    protected Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen's Up closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Told the toolbar's colors once they are known. */
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleColor) {
    }

    /** Ads are not shown, so no delayed ad ever loads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                onToolbarSwatchReady(AppResources.getToolbarColor(this), -1);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes a screen's own menu; show tells whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = new NavigationHelper().getParentClassName(this);
            if (!isDetailActivity() && parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
