/*
 * Position viewer model that also acts as a BookOwner by sending each book query to a PositionBook
 * it builds from the same constructor inputs. The Uri constructor gives that Uri to both the page
 * and the PositionBook. The other constructor builds the page Uri from the book and the object
 * holder, then gives the PositionBook the same read-only flag, accessor and holder. This keeps the
 * page and its book pointing at one object.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.location.Position3D;
import org.melvario.model.MutableObject;

public class YoPositionViewerModel extends PositionPage implements BookOwner {

    /**
     * Set once in each constructor and never reassigned, so getBookId, getBook and getBookData
     * always answer from the same PositionBook.
     */
    private final PositionBook yoPlug;

    protected YoPositionViewerModel(@Nullable final Uri uri) {
        super(uri);
        yoPlug = new PositionBook(uri);
    }

    public YoPositionViewerModel(final boolean readOnly, @NonNull final BookAccessor bookAccessor,
            @NonNull final MutableObject.MutableObjectHolder objectHolder,
            @Nullable final Position3D location) {
        super(readOnly, UrlUtil.buildObjectUrl(bookAccessor.getBook(), objectHolder),
                location);
        yoPlug = new PositionBook(readOnly, bookAccessor, objectHolder);
    }

    @Override
    public long getBookId() {
        return yoPlug.getBookId();
    }

    @Override
    public final BookAccessor getBook() {
        return yoPlug.getBook();
    }

    @NonNull
    public final EncryptedBook getBookData() {
        return yoPlug.getEncryptedBook();
    }

    /**
     * get host plug in.
     *
     * @return plugin instance.
     */
    public PositionBook getYoPlug() {
        return yoPlug;
    }

}
