package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.AsyncTask;

/**
 * A lookup that runs off the main thread and can be cancelled while a screen waits for it.
 */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
