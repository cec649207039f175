/*
 * Passes a packaged asset's descriptor to the MediaMetadataRetriever that TagTask reads tags with.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged in the app's assets.
 */
public class AssetTagTask extends TagTask<AssetFileDescriptor> {

    public AssetTagTask(TagCallback callback) {
        super(callback);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        // The descriptor is closed even when setDataSource throws, so this task owns it once it
        // has been given.
        try {
            // Offset and length limit reading to this asset's own bytes inside the packaged file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
