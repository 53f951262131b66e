/*
 * Supplies the non-null listener that the filter page notifies after each pick.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;

public interface PickListenerProvider {
    @NonNull
    PickListener getListener();
}
