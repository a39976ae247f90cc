/*
 * Holds one service reference, fixed at construction, so any service type can share this one
 * binder class.
 */
package com.tortenia.alaza;

import android.os.Binder;

/**
 * The Binder a bound client gets from onBind; getService hands it the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
