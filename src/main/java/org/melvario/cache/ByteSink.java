/*
 * Consumer that takes byte buffers in chunks and reports completion.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;

public interface ByteSink<D> {

  boolean isDone();

  boolean accept(@NonNull byte[] buf, int length);
}
