/*
 * Binder that lets a client bound in the same process reach the service object.
 */
package com.sellerex.fatawi.ramadan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so the binder does not keep the service alive; get() returns null once it has been
	 * collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
