package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * The default play modes offered in the preferences; STREAM is the fallback.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
