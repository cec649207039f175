package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Receives a track's tags, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
