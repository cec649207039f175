/*
 * Reads the tags of a track given by an address string: TagTask does the background read and the
 * reporting, and this subclass only points the retriever at the address.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at an address.
 */
public class RemoteTagTask extends TagTask<String> {

    public RemoteTagTask(TagCallback callback) {
        super(callback);
    }

    public RemoteTagTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
