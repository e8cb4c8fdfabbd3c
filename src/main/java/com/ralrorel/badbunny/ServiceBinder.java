package com.ralrorel.badbunny;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands a bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
