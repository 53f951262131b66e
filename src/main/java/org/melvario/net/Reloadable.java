/*
 * A request NetRequest can resubmit, either unchanged or copied with a redirect URL.
 */
package org.melvario.net;

import android.support.annotation.NonNull;

import com.android.volley.Request;

public interface Reloadable<T> {

    Request<T> withUrl(@NonNull String newUrl);

    Request<T> asRequest();

}
