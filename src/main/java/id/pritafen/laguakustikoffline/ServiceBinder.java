/*
 * Hands a service to a bound client through a Binder without the binder itself keeping the service
 * alive.
 */
package id.pritafen.laguakustikoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the services return from onBind. It holds the service weakly; a bound activity
 * takes the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check the result
     * before using it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
