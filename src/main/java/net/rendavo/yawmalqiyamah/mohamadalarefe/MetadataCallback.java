package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Receives a live stream's station info; the empty result when it could not be read.
 */
public interface MetadataCallback {
    void onMetadataLoaded(ResolveResult result);
}
