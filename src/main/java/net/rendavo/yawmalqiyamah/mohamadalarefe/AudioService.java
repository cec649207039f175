package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist that a screen or a playlist manager hands it.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /** The playlist a manager loaded or expanded last, kept for the service. */
    private static volatile Playlist managedPlaylist;

    /** Called by a playlist manager on its worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
