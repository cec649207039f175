package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
