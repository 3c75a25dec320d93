/*
 * The weak reference lets the service be collected while clients still hold the binder, so
 * service.get() may return null.
 */
package com.mivorio.dev809073.app926648;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by the bound services' onBind: the client reads the service through it.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<>(service);
	}
}
