/*
 * Exposes the filter page along with the listener that it notifies.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;

public interface PickPageHolder extends PickListenerProvider {

    @NonNull
    MultiBookFilterPage getPage();

}
