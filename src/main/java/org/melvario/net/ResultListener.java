/*
 * Receives retry progress and the final failure from NetRequest; userdata is the request's tag.
 */
package org.melvario.net;

import android.support.annotation.NonNull;

import org.melvario.util.Cancelable;
import org.melvario.util.ThreadBound;

public interface ResultListener<R> extends Cancelable, ThreadBound {

    void onProgress(int max, int value);

    void onComplete(@NonNull R userdata, Object error);
}
