/*
 * Wraps one service object in a Binder so that a client bound in the same process can fetch it
 * with getService.
 */
package com.caldedex.tibbilqulub;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client runs in the same process.
 */
public class LocalBinder<T> extends Binder {

  private final T service;

  public LocalBinder(final T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
