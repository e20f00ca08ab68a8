/*
 * Binder subclass that only carries a weak reference to the service passed to its constructor.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service: the client takes the service from
 * serviceReference. The reference is weak so that a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so a client must check the result
	 * before use.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
