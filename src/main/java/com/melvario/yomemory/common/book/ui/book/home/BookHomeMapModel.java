/*
 * Model for the map-style book home. It holds the cover image path, the flags that decide which
 * map entries appear, and the numeric action codes that views attach as tags.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;

import com.melvario.yomemory.common.book.EncryptedBook;

public class BookHomeMapModel extends com.melvario.yomemory.common.book.ui.book.BookHome.BasicBookHome {
    /*
     * ----------------------------------------------------------------------- Constants
     * -----------------------------------------------------------------------
     */

    static final int PHOTO_MAP = 1;
    /**
     * These codes, 1 to 6, are dispatched by BookHomeMapPage.dispatchAction, which reserves -1 for
     * URL actions, so no code may take that value.
     */
    static final int DAY_MAP = 2;
    static final int TAG_MAP = 3;
    static final int SEARCH = 4;
    static final int NEARBY = 5;
    static final int CONFIG = 6;

    /**
     * Shared placeholder built through the dummy constructor with the default book id.
     */
    public static final BookHomeMapModel NULL = new BookHomeMapModel(false,
            EncryptedBook.DEFAULT_ID) {
    };

    /*
     * ----------------------------------------------------------------------- Members
     * -----------------------------------------------------------------------
     */
    public  String frontCoverFile;
    /**
     * Set by the map page's load; when false the whole map box is hidden.
     */
    boolean existGps   = false;
    /**
     * The day map entry is shown only when both this flag and existGps are true.
     */
    boolean existTourDairy = false;

    /*
     * ----------------------------------------------------------------------- Constructor
     * -----------------------------------------------------------------------
     */

    public BookHomeMapModel(Uri uri) {
        super(uri);
    }

    public BookHomeMapModel(boolean dummy, long bookId) {
        super(dummy, bookId);
    }

}
