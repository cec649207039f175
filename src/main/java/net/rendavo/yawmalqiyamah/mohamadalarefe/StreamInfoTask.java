package net.rendavo.yawmalqiyamah.mohamadalarefe;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station info on the SHOUTcast status page 7.html beside the stream:
 * seven comma-separated fields (current listeners, stream status, peak, max and unique listeners,
 * bitrate, song title). A failure is reported through onError first; onResolved always follows,
 * with the empty result when nothing could be read.
 */
public class StreamInfoTask extends LoaderTask<String, ResolveResult> {

    /** The page could not be fetched. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with something other than the page. */
    public static final int ERROR_HTTP = -2;
    /** The page does not hold the seven fields. */
    public static final int ERROR_FORMAT = -3;

    public interface ResolveListener {
        void onError(String message, int errorCode);

        void onResolved(ResolveResult result);
    }

    private final ResolveListener listener;
    private String errorMessage;
    private int errorCode;

    public StreamInfoTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolveResult doInBackground(String... streamUrls) {
        try {
            URL page = new URL(new URL(streamUrls[0]), "7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail("HTTP " + connection.getResponseCode() + " for " + page, ERROR_HTTP);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parse(Playlist.readText(in));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), ERROR_CONNECTION);
        }
    }

    private ResolveResult parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail("No station info in 7.html", ERROR_FORMAT);
        }
        try {
            return new ResolveResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail("No station info in 7.html", ERROR_FORMAT);
        }
    }

    private ResolveResult fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ResolveResult result) {
        if (result == null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onResolved(result != null ? result : ResolveResult.empty());
    }
}
