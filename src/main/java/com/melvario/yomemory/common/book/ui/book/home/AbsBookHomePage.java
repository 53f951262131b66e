/*
 * Base type for book home pages: a book-dependent page whose view must be a fragment view over its
 * own BookHome model.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.book.BookHome;

import org.melvario.mvc.FragmentView;

public abstract class AbsBookHomePage<M extends BookHome, V extends FragmentView<M>>
        extends BookDependentPage<M, V> {
}
