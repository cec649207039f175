/*
 * Runs HTTP downloads queued as intents one at a time on the service's worker thread, writing each
 * to a .part file that is renamed onto the target only when complete. Cancel requests are taken on
 * the main thread as they arrive: they record a per-URI time in a shared map and drop the live
 * connection. The worker checks that map before, during and after the transfer. Each outcome is
 * broadcast with the request's extras copied in, so receivers can tell which download it concerns.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP to the given path, one request at a time, and answers
 * with local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request stops the downloads of its URI that started before it.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "net.rendavo.yawmalqiyamah.mohamadalarefe.FileDownloader.broadcast.";

    /** URI to the time of its latest cancel request. */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    /**
     * Set by the worker thread and read by onStartCommand on the main thread, hence volatile; both
     * are null between downloads.
     */
    private volatile HttpURLConnection connection;
    private volatile String downloadingUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel cannot wait behind the download it stops, so it is taken here at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp the cancel counts from now; a later cancel of the same URI
                // overwrites the earlier time.
                cancelled.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
                HttpURLConnection open = connection;
                // Disconnecting makes the worker's blocked connect or read throw, and the catch
                // block then reports CANCELLED because the time is already recorded.
                if (open != null && uri.equals(downloadingUri)) {
                    open.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(Intent request, String uri) {
        Long cancelMillis = cancelled.get(uri);
        // A cancel at 1500 stops a request stamped 1000 but not one stamped 2000; a request
        // without a timestamp reads as 0, so any recorded cancel of its URI stops it.
        return cancelMillis != null && request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= cancelMillis;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request cancelled while it waited in the queue never connects.
        if (isCancelled(intent, uri)) {
            send(intent, "CANCELLED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        File target = new File(toPath);
        // The target never holds a partial download.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection open = (HttpURLConnection) new URL(uri).openConnection();
            // Published before the response is awaited, so a cancel can cut off even the connect.
            downloadingUri = uri;
            connection = open;
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                open.setRequestProperty("Accept", accept);
            }
            if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + open.getResponseCode() + " for " + uri);
            }
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type becomes the empty
            // string.
            String mimeType = open.getContentType() != null ? open.getContentType().split(";")[0].trim() : "";
            List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            long total = open.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = open.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent, uri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With 16 KiB reads a report goes out every fourth full buffer; when the
                    // length is unknown getContentLength gives -1, so done never equals it and
                    // reports come only at 64 KiB steps.
                    if (done - reported >= 65536 || done == total) {
                        reported = done;
                        send(new Intent(intent).putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total), "PROGRESS", null);
                    }
                }
            }
            // A cancel that ended the loop leaves a partial .part file, which is removed before
            // reporting.
            if (isCancelled(intent, uri)) {
                part.delete();
                send(intent, "CANCELLED", null);
                return;
            }
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            if (target.exists() && !overwrite) {
                throw new IOException(toPath + " already exists");
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            send(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // A failure caused by a cancel's disconnect is reported as CANCELLED, not ERROR.
            part.delete();
            if (isCancelled(intent, uri)) {
                send(intent, "CANCELLED", null);
            } else {
                send(intent, "ERROR", e.getMessage());
            }
        } finally {
            connection = null;
            downloadingUri = null;
        }
    }

    private void send(Intent request, String what, String errorMessage) {
        // The action is the prefix plus the outcome name; the copied extras include the progress
        // counts on PROGRESS.
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
