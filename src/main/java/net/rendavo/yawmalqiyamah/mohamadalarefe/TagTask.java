/*
 * Subclasses supply only setSource. doInBackground points a fresh MediaMetadataRetriever at the
 * first parameter and reads its tags, and onPostExecute hands the result, on the main thread, to
 * whichever receiver the constructor got.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags off the main thread and hands them to a TagCallback or a
 * TrackInfoListener.
 */
abstract class TagTask<P> extends LoaderTask<P, TrackInfo> {

    private final TagCallback tagCallback;
    private final TrackInfoListener infoListener;

    TagTask(TagCallback tagCallback) {
        this.tagCallback = tagCallback;
        this.infoListener = null;
    }

    TagTask(TrackInfoListener infoListener) {
        this.tagCallback = null;
        this.infoListener = infoListener;
    }

    protected abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on success and failure alike, and its own errors are swallowed so
                // they cannot replace the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A TrackInfo listener gets the raw info, genre included; the TagCallback path copies only
        // title, album, artist and year.
        if (infoListener != null) {
            infoListener.onTrackInfo(info);
            return;
        }
        AudioItem tags = null;
        if (info != null) {
            tags = new AudioItem("", info.title, "", TrackType.REMOTE);
            tags.album = info.album;
            tags.artist = info.artist;
            tags.year = info.year;
        }
        tagCallback.onTagsLoaded(tags);
    }
}
