package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Receives a track's tags as an item with title, album, artist and year, or null when they could
 * not be read.
 */
public interface TagCallback {
    void onTagsLoaded(AudioItem tags);
}
