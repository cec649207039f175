/*
 * Keeps audio items in a private list with one current index, which previous and next move through
 * under the shuffle and repeat modes, while setCurrentIndex accepts only positions inside the
 * list. The two nested classes fill that same private list directly: the loader from a JSON object
 * whose keys mirror what save writes, the expander from parallel resource arrays, where each feed
 * entry is downloaded and parsed into its episodes in its place. Both track their progress in a
 * volatile state that another thread can move to CANCELLED, and both read their text through
 * readText.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current position and play modes. PlaylistLoader keeps it
 * as JSON in the app's files; PlaylistExpander builds it from a screen's arrays, fetching the
 * episodes of feed entries.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { MANUAL }

    /** Why the current track changes: the user asked, or the last one finished. */
    public enum ChangeReason { MANUAL, COMPLETED }

    /**
     * Created lazily by initialize and needed only for SHUFFLE; next calls initialize itself, so
     * callers need not.
     */
    private static Random random;

    public String id = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String link = "";
    public String imageUrl = "";
    public String baseUrl = "";
    public String localDir = "";
    public String fileExtension = "";
    public String defaultTrackType = "";
    /** The assets folder that asset items are read from. */
    public String folder = "";
    public String itemClassName = "";
    public SortMode sortMode = SortMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Meaningful only while items is non-empty; getCurrentIndex reports -1 otherwise.
     */
    private int currentIndex;

    /** Sets up what shuffling needs; safe to call more than once. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when any entry of the screen's arrays is a feed, so the list must be expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Bounded by the shorter array, so a feed type without a matching file entry is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for any index outside the list, so getCurrentItem is null for an empty list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 for an empty list. */
    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    /**
     * An out-of-range index is ignored, leaving the current track unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrent(int index) {
        // Keeps index -1 from matching the -1 that getCurrentIndex returns for an empty list.
        return index != -1 && index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without an address are skipped; a null uri argument finds nothing and gives
            // -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        // A null id on this side never matches, even against another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id and the same addresses in the same order. */
    public boolean matches(Playlist other) {
        // Sizes are compared first so the loop never runs past the other list.
        if (!hasSameId(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Moves back one track, to the last from the first. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // In a list of 4, index 0 goes to 3 and index 2 to 1; repeat and shuffle modes play no
        // part.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Moves to the next track and tells whether there is one. A finished track repeats under
     * ONE_TRACK and the list ends after its last track under OFF; a manual step always moves on,
     * wrapping to the first.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays put so the same track plays again.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Shuffle is checked before the end-of-list test, so a shuffled list never ends, even
        // under OFF.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            initialize();
            // Draws from size-1 values and skips over the current one, so the same track never
            // comes twice in a row: with 5 items at index 2, a draw of 0 to 3 maps to 0, 1, 3 or
            // 4.
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Only a finished last track under OFF stops, and the index is left on that last track.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // ALL_TRACKS, and any manual step from the last track, wrap to the first: index 3 of 4
        // goes to 0.
        currentIndex = 0;
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, LOADING, RUNNING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state written on another thread, such as CANCELLED, is seen by load
         * between its steps.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** A missing file is FileNotFoundException; unreadable content is IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            String json;
            try (InputStream in = context.openFileInput(filename)) {
                json = readText(in);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled load returns quietly, with no exception and the state left CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                JSONObject root = new JSONObject(json);
                Playlist loaded = new Playlist();
                // id, items and timestamp are required and throw JSONException when absent; the
                // other strings default to empty and currentIndex to 0.
                loaded.id = root.getString("id");
                loaded.title = root.optString("title");
                loaded.author = root.optString("author");
                loaded.description = root.optString("description");
                loaded.link = root.optString("link");
                loaded.imageUrl = root.optString("imageUrl");
                loaded.folder = root.optString("folder");
                loaded.itemClassName = root.optString("itemClassName");
                loaded.currentIndex = root.optInt("currentIndex");
                JSONArray array = root.getJSONArray("items");
                // Cancellation is rechecked for each item, so a long list stops early.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), TrackType.valueOf(entry.getString("type")));
                    item.album = entry.optString("album");
                    item.artist = entry.optString("artist");
                    item.year = entry.optString("year");
                    loaded.items.add(item);
                }
                timestamp = root.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // Only a load that was not cancelled in the meantime ends as DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /** The playlist that was loaded, or the one this loader was made to save. */
        public Playlist createPlaylist(Context context) {
            // With the no-argument constructor this is null until a load succeeds.
            return playlist;
        }

        /**
         * Writes the same keys load reads, with the current time as timestamp; baseUrl, localDir,
         * fileExtension, defaultTrackType, the sort, shuffle and repeat modes and state are not
         * written, so a reloaded playlist has their defaults.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject root = new JSONObject();
                root.put("id", playlist.id);
                root.put("title", playlist.title);
                root.put("author", playlist.author);
                root.put("description", playlist.description);
                root.put("link", playlist.link);
                root.put("imageUrl", playlist.imageUrl);
                root.put("folder", playlist.folder);
                root.put("itemClassName", playlist.itemClassName);
                root.put("currentIndex", playlist.currentIndex);
                root.put("timestamp", System.currentTimeMillis());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                root.put("items", array);
                // The file is opened only after the JSON is fully built, so a JSON error leaves
                // any earlier file untouched; MODE_PRIVATE replaces its content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // Callers see one exception type whichever step failed.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's entries. Feed entries are fetched over HTTP and give one
     * item per episode with an enclosure; the others become items as they stand.
     */
    public static class PlaylistExpander {

        private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public String id = "";
        public String title = "";
        public String author = "";
        public String description = "";
        public String link = "";
        public String imageUrl = "";
        public String baseUrl = "";
        public String localDir = "";
        public String fileExtension = "";
        public String defaultTrackType = "";
        public String itemClassName = "";
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each entry holds file, title, description and track type in that order, as build reads
         * them by position.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Both are volatile because cancel may run on another thread while build blocks in fetch.
         */
        private volatile ExpandState state = ExpandState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A playlist titled after the app. */
        public PlaylistExpander(Context context) {
            this.title = context.getString(R.string.app_name);
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Disconnecting an open fetch makes its blocked read throw, so build stops without waiting
         * for the timeout.
         */
        public void cancel() {
            state = ExpandState.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** The four arrays are read side by side; a missing title or description is empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The files array sets the count, and defaultTrackType is read now, so it must be set
            // before tracks are added for it to apply; with 3 files and 2 titles the third title
            // is empty.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? trackTypes[i] : defaultTrackType });
            }
            return this;
        }

        /** Null when cancelled or when a feed cannot be fetched or read. */
        public Playlist build() {
            // A cancel before build starts returns null at once.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.baseUrl = baseUrl;
            playlist.localDir = localDir;
            playlist.fileExtension = fileExtension;
            playlist.defaultTrackType = defaultTrackType;
            playlist.itemClassName = itemClassName;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Items keep entry order, with each feed's episodes placed where the feed entry stood.
            for (String[] entry : entries) {
                TrackType type = TrackType.parse(entry[3]);
                if (type != TrackType.FEED) {
                    playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    continue;
                }
                try {
                    // Any feed failure discards the whole playlist rather than skipping that feed.
                    readFeed(fetch(entry[0]), playlist);
                } catch (IOException | XmlPullParserException e) {
                    // A failure caused by cancel's disconnect is expected and not printed.
                    if (!isCancelled()) {
                        e.printStackTrace();
                    }
                    return null;
                }
                // Checked after every feed so a cancel stops further fetches.
                if (isCancelled()) {
                    return null;
                }
            }
            // Covers a cancel that arrived after the last entry.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            // Stored so cancel can disconnect it from another thread.
            connection = open;
            try {
                // 15 seconds each for connecting and for waiting between reads.
                open.setConnectTimeout(15000);
                open.setReadTimeout(15000);
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + open.getResponseCode() + " for " + url);
                }
                try (InputStream in = open.getInputStream()) {
                    return readText(in);
                }
            } finally {
                // Disconnects and clears on every path, so a later cancel finds nothing to drop.
                open.disconnect();
                connection = null;
            }
        }

        /** Takes the channel's details and one item per episode that has an enclosure. */
        static void readFeed(String xml, Playlist playlist) throws IOException, XmlPullParserException {
            // A single pass over the parse events: episode is non-null only between an item's
            // start and end tags, and inImage marks the channel image, whose title, link and url
            // must not overwrite the playlist's own.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new java.io.StringReader(xml));
            AudioItem episode = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // An episode without an enclosure url keeps an empty uri and is dropped,
                        // so an item with only a title adds nothing.
                        if (episode != null && episode.uri.length() > 0) {
                            playlist.items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    // Every episode starts as REMOTE with empty fields that its child tags fill.
                    episode = new AudioItem("", "", "", TrackType.REMOTE);
                } else if ("enclosure".equals(name) && episode != null) {
                    String url = parser.getAttributeValue(null, "url");
                    // The address comes from the url attribute, not from element text.
                    episode.uri = url != null ? url : "";
                } else if (episode != null) {
                    if ("title".equals(name)) {
                        // nextText consumes through the element's end tag, so the loop's next()
                        // resumes after it and the END_TAG branch never sees these tags.
                        episode.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        // The raw pubDate text is kept as it stands, not parsed.
                        episode.year = parser.nextText();
                    } else if ("author".equals(name) || "itunes:author".equals(name)) {
                        episode.artist = parser.nextText();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("url".equals(name) && inImage) {
                    // Only a url inside the image element sets the playlist image.
                    playlist.imageUrl = parser.nextText();
                } else if ("title".equals(name) && !inImage) {
                    playlist.title = parser.nextText();
                } else if ("description".equals(name)) {
                    playlist.description = parser.nextText();
                } else if ("link".equals(name) && !inImage) {
                    playlist.link = parser.nextText();
                } else if ("author".equals(name) || "itunes:author".equals(name)) {
                    playlist.author = parser.nextText();
                }
            }
        }
    }

    /** Reads a stream to its end as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        // Bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
