package com.NortaTor.topmusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service bound from this process: it hands the service itself to the client.
 * The reference is weak so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   public LocalBinder(T service) {
      // Clients must check serviceRef.get() for null; it is cleared once the service is collected.
      serviceRef = new WeakReference<T>(service);
   }
}
