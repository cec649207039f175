/*
 * Loads a saved cache map on the IntentService worker thread. onHandleIntent reads the private
 * file named by EXTRA_FILENAME, parses it with AudioCacheMap.fromJson and registers the map with
 * AudioCacheService under that name. It then broadcasts the outcome with the request's extras
 * copied over. read is also used on its own by other services.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files, registers its map under the file name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onHandleIntent appends the result word to this prefix to form the broadcast action.
     */
    private static final String BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.fromJson(Playlist.readText(in));
        } catch (JSONException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST + result, intent);
    }
}
