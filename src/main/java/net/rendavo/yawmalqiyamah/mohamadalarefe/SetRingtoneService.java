/*
 * Runs on the IntentService worker thread: it takes the item, its asset folder and a sound type
 * from the intent, copies the audio through open into a public sounds folder, then makes the copy
 * that type's default. Either outcome goes out as a local broadcast with the default category, so
 * receivers must filter on that category.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the shared sounds folder of the given type (ringtone, notification
 * or alarm) and makes it that type's default sound. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.rendavo.yawmalqiyamah.mohamadalarefe.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone type, and any type other than notification or
        // alarm lands in the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Query and fragment are cut before the last path segment is taken, so ".../b.mp3?x=1"
            // gives "b.mp3". A name without a slash is kept whole, because lastIndexOf gives -1
            // and the start becomes 0.
            String name = item.uri.replaceAll("[?#].*$", "");
            File sound = new File(dir, name.substring(name.lastIndexOf('/') + 1));
            // Both streams close before the default is set, so the sound is complete on disk; an
            // existing file of the same name is overwritten.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(sound)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(sound));
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or absent folder means the item's address is used as the asset path as it
            // stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }
}
