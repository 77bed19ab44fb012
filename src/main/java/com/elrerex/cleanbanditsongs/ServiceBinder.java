/*
 * Wraps a service object in a Binder so a client bound in the same process can reach it.
 */
package com.elrerex.cleanbanditsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service in the same process. The reference is weak so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client checks the result before
     * each use.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
