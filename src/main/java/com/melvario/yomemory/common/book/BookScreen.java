/*
 * View contract for screens whose model owns a book. It narrows getBook to a non-null
 * BookAccessor.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;

public interface BookScreen<M extends Model & BookOwner, V extends ModelHost<M>> extends ModelView<M, V>, BookHolder {
    @Override
    @NonNull
    BookAccessor getBook();
}
