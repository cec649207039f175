/*
 * Robolectric tests that drive four playlist manager services through load, expand, save and
 * cancel requests and check what each one broadcasts. Manager gathers what differs between the
 * screens (action names, service class, static playlist accessors, status reader), so one test
 * body can run against every manager. setUp registers one local receiver for the broadcasts of all
 * four screens, and run builds a new service, calls onHandleIntent on the test thread, idles the
 * main looper and turns the captured broadcasts into "KIND" or "KIND:STATUS" strings. Tests share
 * one file in app storage and each manager's static playlist slot, so the order of expand, load
 * and save calls matters.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Action names are built as PREFIX + screen + ".PlaylistManager.action." + action, so
     * M45.intent("LOAD") yields PREFIX followed by "Podcast31345.PlaylistManager.action.LOAD".
     */
    private static final String PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.";
    /**
     * Extra keys have no screen part, so the same keys serve all four managers.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Every manager reads and writes this same file name, so the loop in the first test deletes it
     * before each manager's first load.
     */
    private static final String FILE = "test_playlist.json";

    /** One manager: its screen, class, and the static slot that holds its playlist. */
    static class Manager {
        /**
         * The screen's segment in action and broadcast names.
         */
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * setPlaylist and getPlaylist wrap static accessors, so a playlist set here outlives the
         * service instance that run builds and throws away.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Takes a ContextWrapper; the tests cast the application context to that type.
         */
        final Function<ContextWrapper, PlaylistStatus> readStatus;

        Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
            this.screen = screen;
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.readStatus = readStatus;
        }

        /**
         * The intent carries only an action; the service class comes from buildIntentService in
         * run.
         */
        Intent intent(String action) {
            return new Intent(PREFIX + screen + ".PlaylistManager.action." + action);
        }
    }

    static final Manager M45 = new Manager("Podcast31345", Podcast31345_PlaylistManager.class,
            Podcast31345_PlaylistManager::setCurrentPlaylist, Podcast31345_PlaylistManager::getCurrentPlaylist,
            Podcast31345_PlaylistManager::readStatus);
    /**
     * M46 uses its last-playlist accessors and M47 uses getStatus; Manager hides these differences
     * in naming.
     */
    static final Manager M46 = new Manager("Podcast31346", Podcast31346_PlaylistManager.class,
            Podcast31346_PlaylistManager::setLastPlaylist, Podcast31346_PlaylistManager::getLastPlaylist,
            Podcast31346_PlaylistManager::readStatus);
    static final Manager M47 = new Manager("Podcast31347", Podcast31347_PlaylistManager.class,
            Podcast31347_PlaylistManager::setCurrentPlaylist, Podcast31347_PlaylistManager::getCurrentPlaylist,
            Podcast31347_PlaylistManager::getStatus);
    static final Manager M56 = new Manager("Podcast31356", Podcast31356_PlaylistManager.class,
            Podcast31356_PlaylistManager::setCurrentPlaylist, Podcast31356_PlaylistManager::getCurrentPlaylist,
            Podcast31356_PlaylistManager::readStatus);

    private Context context;
    /**
     * Only the first test creates device, which is why tearDown checks it for null.
     */
    private ScreenHost device;
    /**
     * Collects broadcasts in arrival order; run clears it before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Four screens times five broadcast kinds gives twenty actions on one filter.
        for (String screen : new String[] { "Podcast31345", "Podcast31346", "Podcast31347", "Podcast31356" }) {
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // An incoming intent matches only if every category it lists is DEFAULT; an intent with no
        // categories still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Null in every test except the first.
        if (device != null) {
            device.stop();
        }
    }

    /** Runs one request on a new manager, as the system would, and returns what it broadcast. */
    private List<String> run(Manager manager, Intent intent) {
        return run(manager, intent, false);
    }

    /**
     * When cancelFirst is true, a CANCEL is sent before the request; the last test step relies on
     * that cancel taking effect before the load is handled.
     */
    private List<String> run(Manager manager, Intent intent, boolean cancelFirst) {
        // Clearing first makes the returned list hold only what this one request broadcast.
        broadcasts.clear();
        // Only onCreate runs here; the request itself goes through handle, not onStartCommand, so
        // it is handled on the test thread.
        IntentService service = Robolectric.buildIntentService(manager.type, intent).create().get();
        if (cancelFirst) {
            // Sent through onStartCommand with start id 1, as a second request would be.
            service.onStartCommand(manager.intent("CANCEL"), 0, 1);
        }
        handle(service, intent);
        // LocalBroadcastManager delivers to receivers from the main looper, so without idling the
        // list would still be empty.
        ShadowLooper.idleMainLooper();
        List<String> seen = new ArrayList<>();
        for (Intent b : broadcasts) {
            String action = b.getAction();
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot and appends ":STATUS" when present; a
            // "...broadcast.PLAYLIST_NOT_LOADED" carrying STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return seen;
    }

    /**
     * onHandleIntent is protected in IntentService and cannot be called from here, but the
     * subclasses in this package can be cast to and called directly.
     */
    private static void handle(IntentService service, Intent intent) {
        // Any service that is not one of the first three is cast to the Podcast31356 class, so
        // adding a fifth manager needs its own branch here.
        if (service instanceof Podcast31345_PlaylistManager) {
            ((Podcast31345_PlaylistManager) service).onHandleIntent(intent);
        } else if (service instanceof Podcast31346_PlaylistManager) {
            ((Podcast31346_PlaylistManager) service).onHandleIntent(intent);
        } else if (service instanceof Podcast31347_PlaylistManager) {
            ((Podcast31347_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Podcast31356_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    private Intent load(Manager manager, String filename, long maxAge) {
        // The maximum age is in milliseconds: 86400000 is one day, and the tests pass 0 to load a
        // file of any age.
        return manager.intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(Manager manager, String filename) {
        // Seeds the manager's static slot with an empty playlist, because the EXPAND request fills
        // the playlist already in that slot.
        Playlist shell = new Playlist.PlaylistExpander(context).build();
        // The autoplay in the first test finds the playlist by this id.
        shell.id = manager.screen + "/podcast_playlist_0";
        manager.setPlaylist.accept(shell);
        // The track arrays of Podcast31345 are used for every manager, so each one expands the
        // same feed and gets the same title; with SAVE_AFTER_EXPANDING, a non-empty filename also
        // produces PLAYLIST_SAVED.
        return manager.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast31345_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast31345_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast31345_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast31345_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void eachManagerExpandsSavesLoadsAndCancels() {
        device = new ScreenHost();
        for (Manager m : new Manager[] { M45, M46, M47, M56 }) {
            context.deleteFile(FILE);
            // FILE was just deleted, so the load reports NOT_FOUND.
            assertEquals(m.screen, List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m, load(m, FILE, 86400000L)));

            // an autoplay waits for this playlist and plays the second track of the expanded list
            Intent expand = expand(m, FILE);
            // The id is read after expand() has seeded the slot, so the play request targets the
            // same id that the expanded playlist keeps.
            device.services.deliver(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, m.getPlaylist.get().id));
            assertEquals(m.screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand));
            Playlist expanded = m.getPlaylist.get();
            AudioService audio = device.services.service(AudioService.class);
            assertEquals(m.screen, expanded.id, audio.getPlaylist().id);
            // Index 1 in the play request selects the second track, which is MEDIA[1].
            assertEquals(m.screen, ScreenHost.MEDIA[1], audio.getCurrentItem().uri);
            // the feed's two episodes with an enclosure (the announcement has none), then the live stream
            assertEquals(3, expanded.size());
            assertEquals("Podcast 31345", expanded.title);
            assertEquals("Episode one", expanded.getItem(0).title);
            assertEquals("http://podcast.invalid/audio/episode2.wav", expanded.getItem(1).uri);
            // The item's year field holds the feed's date text as written.
            assertEquals("Sat, 28 Feb 2026 08:00:00 +0000", expanded.getItem(1).year);
            assertTrue(expanded.getItem(2).type.isLiveStream());

            // Clearing the slot makes the following load fill it from the file, which matches then
            // compares against the expanded list.
            m.setPlaylist.accept(null);
            assertEquals(m.screen, List.of("PLAYLIST_LOADED"), run(m, load(m, FILE, 86400000L)));
            assertTrue(expanded.matches(m.getPlaylist.get()));
            // A load within the one-day limit leaves the status FRESH.
            assertEquals(PlaylistStatus.FRESH, m.readStatus.apply((ContextWrapper) context));
            assertEquals(m.screen, List.of("PLAYLIST_SAVED"), run(m, m.intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));

            // a cancel wins over a file that loads
            assertEquals(m.screen, List.of("ERROR:CANCELLED_LOADING"), run(m, load(m, FILE, 0), true));
            // The cancel outcome is also stored as the manager's status.
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.readStatus.apply((ContextWrapper) context));
        }
    }

    @Test
    public void loadTellsFreshFromStaleAndNoLimit() throws Exception {
        // Expanding with SAVE_AFTER_EXPANDING writes FILE, which the loads below read.
        run(M45, expand(M45, FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), run(M45, load(M45, FILE, 86400000L)));

        // saved two days ago
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Two days is 172800000 ms, past the one-day limit of the next load but accepted by a
        // limit of 0.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(M45, load(M45, FILE, 86400000L)));
        assertEquals(List.of("PLAYLIST_LOADED"), run(M45, load(M45, FILE, 0)));
        // The manager's own load-intent builder also accepts the two-day-old file.
        assertEquals(List.of("PLAYLIST_LOADED"),
                run(M45, Podcast31345_PlaylistManager.newLoadIntent(context, FILE)));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // Unreadable content is reported as NOT_LOADED with ERROR_LOADING, while an empty filename
        // is reported as ERROR.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(M45, load(M45, FILE, 0)));
    }

    @Test
    public void requestsWithoutAFileNameOrAPlaylistFail() {
        // An empty filename fails before any file is touched, with the ERROR broadcast.
        assertEquals(List.of("ERROR:ERROR_LOADING"), run(M45, load(M45, "", 0)));

        assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(M45, expandWithoutPlaylist()));
        // The slot is still null from the expand request above, so there is nothing to save.
        assertEquals(List.of("ERROR:ERROR_SAVING"), run(M45, M45.intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(PlaylistStatus.ERROR_SAVING, Podcast31345_PlaylistManager.readStatus((ContextWrapper) context));
    }

    private Intent expandWithoutPlaylist() {
        // expand() seeds the slot and the next line empties it again, so the request finds no
        // playlist.
        Intent intent = expand(M45, FILE);
        Podcast31345_PlaylistManager.setCurrentPlaylist(null);
        return intent;
    }

    @Test
    public void expandingWithoutSavingLeavesNoFileAndAnUnreachableFeedFails() {
        context.deleteFile(FILE);
        // With an empty filename, SAVE_AFTER_EXPANDING has no file to write, so only
        // PLAYLIST_EXPANDED is broadcast.
        assertEquals(List.of("PLAYLIST_EXPANDED"), run(M45, expand(M45, "")));
        assertFalse(context.getFileStreamPath(FILE).exists());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // A "feed" entry whose URL cannot be fetched makes build return null instead of a
        // playlist.
        assertNull(expander.addTracks(new String[] { "http://podcast.invalid/feeds/missing.xml" },
                new String[] { "t" }, new String[] { "d" }, new String[] { "feed" }).build());
    }
}
