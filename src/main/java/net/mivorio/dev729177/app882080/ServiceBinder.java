/*
 * A Binder that gives a bound service's clients a weak reference back to the service.
 */
package net.mivorio.dev729177.app882080;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its client. Used raw; callers cast service.get().
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep a destroyed service alive. get() may then return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
