package com.mivorio.dev137436.app236905;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, giving a bound caller the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
