/*
 * Generic Binder subclass whose only state is the service reference set in the constructor.
 */
package net.mivorio.dev260045.app460951;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to their clients: a weak reference to the service itself,
 * so a client that outlives the service does not keep it in memory.
 */
class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so every client must check the
	 * result before using it.
	 */
	final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
