package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name into that file of the app's private files,
 * and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, so it shows a notification while it writes. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    /** Answers a request with a local broadcast that carries the request's extras. */
    static void answer(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        answer(this, BROADCAST + result, intent);
        stopForeground(true);
    }
}
