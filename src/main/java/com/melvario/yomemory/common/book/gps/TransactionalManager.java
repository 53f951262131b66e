/*
 * Extends the dynamic-object helper so that deleting an object also removes its file record inside
 * one book transaction, and adds a check for values an attribute already holds.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;

import org.melvario.dynamic.DynamicObjectQuery;
import org.melvario.dynamic.DynamicTable;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;

public class TransactionalManager extends YoObjectHelper {

    public TransactionalManager(@NonNull BookContext bookContext) {
        super(bookContext);
    }

    @Override
    public boolean deleteObject(@NonNull DynamicObject object) {
        // The schema's database is cast to BookContext to reach its transaction calls.
        BookContext bookContext = (BookContext) getSchema().getDatabase();
        bookContext.startTransaction();
        // The file record is deleted before the object. If either step returns false, the method
        // returns without marking success, and endTransaction in finally still runs.
        try {
            if (!BookFactory.getEditableBook(bookContext.getMeta())
                    .getBookConfig().getTable(FileTableManager.class).delete(object.getObject())) {
                return false;
            }

            if (!super.deleteObject(object)) {
                return false;
            }

            bookContext.markTransactionSuccessful();
        } finally {
            bookContext.endTransaction();
        }
        return true;
    }

    /**
     * Whether an object of the attribute's class already holds value in that attribute.
     */
    public boolean isDuplicate(@NonNull AttributeMeta attr, @NonNull String value) {
        // Returns false when either the table definition or the query table for the attribute's
        // class is missing.
        final DynamicTable info = findTable(attr.getClazzCode());
        final DynamicObjectQuery table = getSchema().getTable(attr.getClazzCode());
        return info != null && table != null
                && table.getExists().hasRowWith(info.getColumn(attr.getCode()), value);
    }
}
