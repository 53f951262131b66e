/*
 * Callback contract for JsonLoader: it supplies Gson target classes for raw data and result,
 * converts a result into T, and is notified of valid results, invalid data or empty outcomes on
 * its own thread.
 */
package org.melvario.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.Cancelable;
import org.melvario.util.ThreadBound;

public interface DataSource<S extends JsonData, R extends BaseModel, T> extends Cancelable, ThreadBound {

    Class<S> getDataClass();

    Class<R> getResultClass();

    @Nullable
    T parse(@NonNull R result);

    boolean isResultValid(@NonNull T result);

    boolean isDataValid(@Nullable S result);

    boolean handleEmpty();

}
