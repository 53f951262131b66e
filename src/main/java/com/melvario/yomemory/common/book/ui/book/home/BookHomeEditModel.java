/*
 * Editor book home model for the home configuration page; it adds nothing beyond constructors that
 * pass either a Uri or a dummy flag with a book id to its superclass.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;

public class BookHomeEditModel extends com.melvario.yomemory.common.book.ui.book.BookHome.EditorBookHome {
    /*
     * ----------------------------------------------------------------------- Constructor
     * -----------------------------------------------------------------------
     */

    public BookHomeEditModel(Uri uri) {
        super(uri);
    }

    public BookHomeEditModel(boolean dummy, long bookId) {
        super(dummy, bookId);
    }

}
