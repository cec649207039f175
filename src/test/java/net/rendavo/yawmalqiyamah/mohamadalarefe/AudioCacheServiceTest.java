/*
 * Exercises AudioCacheService under Robolectric through a ServiceHost. Each test starts from a
 * registered and selected cache file, watches every cache broadcast through a local receiver, and
 * checks the states, files and saved positions the service leaves behind. Downloads, cancelling,
 * saving, loading and merging go through the service, while the size limit is checked directly on
 * an AudioCacheMap.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EPISODE = "http://podcast.invalid/audio/episode1.wav";
    private static final String CACHE = "test_cache.dat";

    private Context context;
    private ServiceHost host;
    private AudioCacheService cache;
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        TestHost.start();
        // External storage is reported as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these action suffixes are registered, each under the common broadcast prefix, so
        // other broadcasts never reach the event lists.
        for (String b : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "LOADED", "SAVED", "CANCELLED" }) {
            filter.addAction("net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCache.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                String action = intent.getAction();
                String what = action.substring(action.lastIndexOf('.') + 1);
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // A status extra wins over the action suffix. A STATUS_CHANGE broadcast is
                // therefore logged as its status, such as QUEUED, and a plain broadcast as its
                // suffix, such as DELETED.
                events.add(status != null ? status : what);
            }
        }, filter);
        // the cache maps are registered process-wide
        AudioCacheService.registerMap(CACHE, null);
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        // Selecting the file here means every test starts with a cache already bound to CACHE.
        cache.selectFile(CACHE);
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.stopAll();
    }

    private boolean saw(String event) {
        return events.contains(event);
    }

    /**
     * Matching on the dot plus the name keeps last("LOADED") from picking up a DOWNLOADED
     * broadcast; null means none has arrived yet.
     */
    private Intent last(String what) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + what)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void aDownloadIsQueuedDownloadedAndStartsItsAutoplayIntent() {
        Intent play = new Intent("net.rendavo.yawmalqiyamah.mohamadalarefe.audio.action.PLAY", null, context, AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.startDownload(EPISODE, false, true, autoplay));
        host.await(() -> saw("DOWNLOADED") && last("DOWNLOADED") != null);

        assertTrue(events.indexOf("QUEUED") < events.indexOf("DOWNLOADING"));
        // lastIndexOf is used because DOWNLOADED can be logged twice, once as a status and once as
        // the broadcast's own suffix.
        assertTrue(events.indexOf("DOWNLOADING") < events.lastIndexOf("DOWNLOADED"));
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(4044, file.length());
        assertTrue(file.getName().startsWith("episode1"));
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The autoplay PendingIntent is found by its action among the intents the host has
        // delivered.
        host.await(() -> host.delivered.stream().anyMatch(i -> play.getAction().equals(i.getAction())));

        // a second request finds the file
        events.clear();
        // downloadFile still returns true for an address that is already cached; the service
        // answers ALREADY_IN_CACHE instead of downloading again.
        assertTrue(cache.downloadFile(EPISODE, false));
        host.await(() -> saw("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.State.READY, cache.getState(EPISODE));
        // neither it nor an empty address puts the service back in the foreground
        assertFalse(cache.downloadFile("", false));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // delete
        assertTrue(cache.deleteFile(EPISODE));
        host.await(() -> saw("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EPISODE));
    }

    @Test
    public void aCancelledDownloadEndsCancelledAndARefusedTypeInAnError() {
        assertTrue(cache.downloadFile(EPISODE, false));
        // takeStarted holds back the download intent the service started, so it can be delivered
        // after the cancel.
        List<Intent> download = host.takeStarted();
        cache.cancelDownload(EPISODE);
        // the cancel reaches the downloader before the queued download starts
        for (Intent intent : host.takeStarted()) {
            host.deliver(intent);
        }
        for (Intent intent : download) {
            host.deliver(intent);
        }
        // Because the cancel was recorded first, the held download ends CANCELLED and writes no
        // file.
        host.await(() -> cache.getState(EPISODE) == CacheItem.State.CANCELLED);
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());

        String page = "http://podcast.invalid/audio/page.html";
        // The ERROR broadcast for this address must carry a message that names the text/html
        // content type.
        assertTrue(cache.downloadFile(page, false));
        host.await(() -> cache.getState(page) == CacheItem.State.ERROR);
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void theCacheIsSavedAndLoadedAndAnotherCacheFileIsMerged() throws Exception {
        cache.setProgress(EPISODE, 1500);
        // a change of position counts as a change
        AudioCacheService.saveCacheIfChanged(context, cache);
        host.await(() -> saw("SAVED"));

        // a new service, with nothing registered, reads the file
        host.stop(AudioCacheService.class);
        AudioCacheService.registerMap(CACHE, null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        // Selecting the same file makes the fresh service load it from disk, which LOADED signals.
        fresh.selectFile(CACHE);
        host.await(() -> saw("LOADED"));
        assertEquals(1500, fresh.getProgress(EPISODE));

        // another cache file is merged in, then deleted
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setProgress("http://podcast.invalid/audio/episode2.wav", 700);
        AudioCacheSaver.write(context, "other_cache.dat", other);
        // Events are cleared so that the next LOADED comes from the merge, not from the earlier
        // load.
        events.clear();
        fresh.preloadFile("other_cache.dat");
        // The wait covers both the load and the removal of the merged file.
        host.await(() -> saw("LOADED") && !context.getFileStreamPath("other_cache.dat").exists());
        assertEquals(700, fresh.getProgress("http://podcast.invalid/audio/episode2.wav"));
        // The merge adds the other file's entry without dropping the position already held.
        assertEquals(1500, fresh.getProgress(EPISODE));
    }

    @Test
    public void pastTheSizeLimitTheOldestDownloadIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A size limit of 0 means any downloaded file exceeds it. The listener logs each evicted
        // key and adds " deleted" only when removing the file succeeded.
        AudioCacheMap map = new AudioCacheMap(0, (key, path, result) -> deleted.add(key + (result ? " deleted" : "")));
        new File(map.getCacheDirectory()).mkdirs();
        for (String name : new String[] { "a.wav", "b.wav" }) {
            try (FileOutputStream out = new FileOutputStream(map.getFilePath(name))) {
                out.write(new byte[100]);
            }
            map.setFileName("http://podcast.invalid/" + name, name);
        }
        map.setDownloaded("http://podcast.invalid/a.wav", true);
        // The pause gives a and b distinct download times, so a is plainly the oldest.
        Thread.sleep(5);
        map.setDownloaded("http://podcast.invalid/b.wav", true);

        assertEquals(List.of("http://podcast.invalid/a.wav deleted"), deleted);
        assertFalse(map.isDownloaded("http://podcast.invalid/a.wav"));
        // The newest download survives even though it alone still exceeds a zero limit.
        assertTrue(map.isDownloaded("http://podcast.invalid/b.wav"));
        // The query is dropped and, because b.wav is already taken, -1 is inserted before the
        // extension.
        assertEquals("b-1.wav", map.createUniqueFileName("http://podcast.invalid/b.wav?x=1"));
    }
}
