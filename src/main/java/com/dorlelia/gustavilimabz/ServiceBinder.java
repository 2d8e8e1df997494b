package com.dorlelia.gustavilimabz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: it hands the bound screen the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * A weak reference, so the binder does not keep the service alive. get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
