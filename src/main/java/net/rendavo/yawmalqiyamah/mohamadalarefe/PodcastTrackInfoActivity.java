/*
 * Runs a podcast screen. On create, it asks the screen's playlist manager service to load a saved
 * playlist file. A local broadcast reply then either puts the loaded playlist in the list or, when
 * nothing was loaded, starts an expand from the screen's resource arrays with saving afterwards. A
 * tap or the context-menu item starts an info lookup: live streams go to a station task, other
 * remote tracks to a tag task, and anything else to the fallback. Subclass callbacks fill their
 * fields and call setInfoText, and dialog 2 is rebuilt from infoText whenever it is shown again. A
 * lookup's shared state is currentTask and infoItem, and clearLookup clears both.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

/**
 * A podcast screen that lists its own playlist and shows a track's info. The playlist is loaded
 * through the screen's manager from the screen's file, else expanded from the screen's four
 * arrays and saved. A live stream's station info, or another track's tags, arrive through the
 * screen's own callbacks, which fill its fields; dialog 3 shows the lookup, dialog 2 the info.
 */
abstract class PodcastTrackInfoActivity extends AndromoActivity
        implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_ITEM_INFO_ID = 6;
    /**
     * Prefix of every extra key sent to the manager, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "net.rendavo.yawmalqiyamah.mohamadalarefe.PlaylistManager.extra.";

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    final Handler handler = new Handler();
    Playlist playlist;
    /**
     * The running lookup, held so that onDestroy can cancel it.
     */
    LoaderTask currentTask;
    /**
     * The item being looked up. It is set in showTrackInfo and cleared by clearLookup.
     */
    AudioItem infoItem;
    /** The text of the info dialog, made from the screen's fields. */
    String infoText = "";
    private RecyclerView recyclerView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means the file gave no playlist, so the tracks are built from resources.
            // LOADED and EXPANDED both put the manager's playlist in place.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagedPlaylist() != null) {
                playlist = getManagedPlaylist();
                // A new adapter is made per broadcast. No cache controller is passed, so rows show
                // only a player state or nothing.
                recyclerView.setAdapter(new PlaylistAdapter(PodcastTrackInfoActivity.this, PodcastTrackInfoActivity.this,
                        PodcastTrackInfoActivity.this, playlist, null, R.layout.podcast_list_row_podcast31345));
            }
        }
    };

    /** The screen's name, which its manager's actions and files carry. */
    protected abstract String getScreenName();

    protected abstract Class<?> getManagerClass();

    protected abstract Playlist getManagedPlaylist();

    protected abstract void setManagedPlaylist(Playlist playlist);

    /** The screen's files, titles, descriptions and track types arrays. */
    protected abstract int[] getTrackArrays();

    protected abstract StreamInfoTask.ResolveListener newStationListener(AudioItem item);

    protected abstract TrackInfoListener newTagListener(AudioItem item);

    /** Shows the title and address alone. */
    protected abstract Runnable newFallback(AudioItem item);

    /** Tells the user that no info could be had. */
    protected abstract Runnable newFailure();

    /** Fills the screen's fields with what a live stream's station gives. */
    protected abstract void setStationFields(AudioItem item, String title, String stationText);

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list_layout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // For screen Podcast31346, the load action becomes the package name plus
        // ".Podcast31346.PlaylistManager.action.LOAD". The filter's actions must match what the
        // manager broadcasts.
        String prefix = "net.rendavo.yawmalqiyamah.mohamadalarefe." + getScreenName() + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so the reply has a receiver to reach.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(new Intent(prefix + "action.LOAD", null, this, getManagerClass())
                .putExtra(EXTRA + "FILENAME", getScreenName() + "_playlist.json"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (currentTask != null) {
            // A lookup still running is cancelled as the screen goes away.
            currentTask.cancel(true);
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(this);
        // The empty playlist built here, with a fixed id, becomes the managed playlist before the
        // expand request goes out.
        shell.id = getScreenName() + "/podcast_playlist_0";
        setManagedPlaylist(shell.build());
        int[] arrays = getTrackArrays();
        // SAVE_AFTER_EXPANDING and the same file name as the load request mean the expanded
        // playlist is saved where the next load looks for it.
        startService(new Intent("net.rendavo.yawmalqiyamah.mohamadalarefe." + getScreenName() + ".PlaylistManager.action.EXPAND",
                null, this, getManagerClass())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", getScreenName() + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** A tap on a row shows the track's info. */
    @Override
    public void openEpisode(int index) {
        showTrackInfo(index);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Without a playlist or an item at that index, the menu stays empty.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row index is stored as the menu item id, so onContextItemSelected gets it back:
            // row 4 gives id 4, then showTrackInfo(4).
            menu.add(MENU_ITEM_INFO_ID, index, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups go to the base class.
        if (item.getGroupId() == MENU_ITEM_INFO_ID) {
            showTrackInfo(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showTrackInfo(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // Posted, so the failure toast runs on a later turn of the main loop.
            handler.post(newFailure());
            return;
        }
        infoItem = item;
        // The progress dialog stays until a callback removes it.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (item.type.isLiveStream()) {
            StreamInfoTask task = new StreamInfoTask(newStationListener(item));
            currentTask = task;
            task.execute(item.uri);
        } else if (item.isRemote()) {
            RemoteTagTask task = new RemoteTagTask(newTagListener(item));
            currentTask = task;
            task.execute(item.uri);
        } else {
            // tags are read from an address only
            handler.post(newFallback(item));
        }
    }

    /** The lookup is over. */
    void clearLookup() {
        currentTask = null;
        infoItem = null;
    }

    /** Shows a live stream's station info, or that there is none. */
    void showStationInfo(AudioItem item, ResolveResult result) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearLookup();
        // Compared by identity with the shared empty result. Only that object counts as no station
        // info.
        if (result == ResolveResult.empty()) {
            newFailure().run();
            return;
        }
        String newLine = System.getProperty("line.separator");
        // Title "Radio" with song "Song A" gives "Radio", a blank line, then "Song A". An empty
        // song title leaves just "Radio".
        String title = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
        // The station text has three lines: online or offline depending on whether streamStatus is
        // nonzero, then the current and unique listener counts, then the bitrate.
        setStationFields(item, title, getString(result.streamStatus != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newLine
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                + getString(R.string.metadata_bitrate, result.bitrate));
        // Removed first so that onCreateDialog runs again with the new infoText.
        removeDialog(DIALOG_TRACK_INFO);
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Joins the non-empty values, one a line, into the info dialog's text. */
    void setInfoText(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                // Values ("T", "", null, "2001", "", "u") give "T\n2001\nu". A separator goes only
                // between kept values.
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        infoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Indeterminate, because the lookup reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The message is fixed when the dialog is built, which is why callers remove it before
            // showing it with new text.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Other ids are handled by the base class.
        return super.onCreateDialog(id);
    }
}
