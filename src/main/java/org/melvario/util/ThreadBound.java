package org.melvario.util;

import android.support.annotation.NonNull;

/**
 * A callback that names the thread it is to be called on.
 */
public interface ThreadBound {
    @NonNull
    ThreadMode2 getThreadMode();
}
