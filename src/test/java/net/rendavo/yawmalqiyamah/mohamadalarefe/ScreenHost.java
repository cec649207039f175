package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The device around a podcast screen: the stub feed host behind the proxy settings, mounted
 * storage, media that plays for ten seconds at each address the feeds name (with tags for the
 * first episode), and the system's handling of services.
 */
final class ScreenHost {

    static final String[] MEDIA = { "http://podcast.invalid/audio/episode1.wav",
            "http://podcast.invalid/audio/episode2.wav", "http://stream.podcast.invalid:8000/" };

    final ServiceHost services = new ServiceHost();

    ScreenHost() {
        TestHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String uri : MEDIA) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        DataSource tagged = DataSource.toDataSource(MEDIA[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AudioCacheService.registerMap("audio_cache.dat", null);
        // the services exist before the screen binds them
        services.service(AudioCacheService.class);
        services.service(AudioService.class);
    }

    /** Starts the screen and waits until its list shows its rows. */
    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        services.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() == list.getAdapter().getItemCount());
        return controller;
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String status = ((TextView) row.findViewById(R.id.row_status)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + (status.isEmpty() ? "" : " [" + status + "]"));
        }
        return rows;
    }

    void stop() {
        services.stopAll();
    }
}
