/*
 * Handler base class that holds its target only through a WeakReference, so a pending message does
 * not keep that object alive.
 */
package com.lorbenor.play.music.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	  private WeakReference<T> referent;

	  public WeakHandler(T object) {
	    this.referent = new WeakReference<T>(object);
	  }
	  
	  /**
	   * Returns null once the referent has been collected, so subclasses must check before using
	   * it.
	   */
	  public T get() {
		    return referent.get();
	  }
}
