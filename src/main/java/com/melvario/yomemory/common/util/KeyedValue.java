/*
 * Generic pair with a nullable key and value, whose setter accepts only non-null values.
 */
package com.melvario.yomemory.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface KeyedValue<K, T> {

    @Nullable
    K getKey();

    @Nullable
    T getValue();

    void setValue(@NonNull T value);
}
