/*
 * Reads and writes a page's show types, stored as a comma-separated relation value linking the
 * book at TimedKey.ZERO_ID to the page in ObjectRelationTableManager. Loading parses that value,
 * falls back to HTML, and for HTML pages picks the page's CSS file; saving writes the joined type
 * codes inside a transaction. Loading keys on ObjectType.BOOK and BOOK_PAGE codes while saving
 * keys on the book meta's object type and the page entity's code, so a save is only read back when
 * these match. The class also renames pages and creates a page CSS item.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.TimedKey;
import org.melvario.util.ObjectUtils;

public class BookPageHelper {

    public List<BookPage.PageShowType> loadPageTypes(@NonNull final BookContext bookConfig,
        @NonNull final BookPage page) {
        final ObjectRelationTableManager relationMng = bookConfig
            .getTable(ObjectRelationTableManager.class);
        // The value is looked up with the book side fixed at TimedKey.ZERO_ID and the page
        // identified by its object id.
        final String relationValue = relationMng
            .getRelationValue(ObjectType.BOOK.getCode(), TimedKey.ZERO_ID, ObjectType.BOOK_PAGE.getCode(),
                page.getObject().getId());

        final List<BookPage.PageShowType> types = new ArrayList<>();
        // Entries are split on commas and resolved with findByName; unrecognised entries are
        // skipped.
        if (!ObjectUtils.isEmpty(relationValue)) {
            final String[] strs = relationValue.split(",");
            for (final String str : strs) {
                final BookPage.PageShowType type = BookPage.PageShowType.findByName(str);
                if (type != null) {
                    types.add(type);
                }
            }
        }

        // An empty or missing value, or one with no recognised entry, leaves HTML as the only
        // type.
        if (types.isEmpty()) {
            types.add(BookPage.PageShowType.HTML);
        }
        page.setShowTypes(types);

        // Only HTML pages have their CSS file set; pages of other types keep whatever CSS file
        // they already had.
        if (types.contains(BookPage.PageShowType.HTML)) {
            final List<Long> cssFiles = relationMng.findRelatedIds(page.getObject().getEntity(),
                page.getObject().getId(), ObjectType.FILE, BookDocumentUtil.htmlType, null);
            // The first related FILE id of BookDocumentUtil.htmlType is used, and with no related
            // file the CSS file is set to ZERO_ID.
            if (cssFiles.isEmpty()) {
                page.setCssFile(TimedKey.ZERO_ID);
            } else {
                page.setCssFile(cssFiles.get(0));
            }
        }

        return types;
    }

    /**
     * Renames the page in the book's page table.
     */
    public boolean update(@NonNull final BookAccessor accessor, @NonNull final BookPage page,
        @NonNull final String title) {
        return accessor.getBookConfig().getPageBook().rename(page, title);
    }

    /**
     * Success means createCssItem returned an item; any exception gives false and its cause is
     * dropped.
     */
    public boolean updatePageFile(@NonNull final BookAccessor accessor, @NonNull final BookPage page,
        @NonNull final String newContent) {
        try {
            return BookDocumentUtil.createCssItem(accessor, page, newContent) != null;
        } catch (final Exception e) {
            return false;
        }
    }

    public boolean savePageTypes(@NonNull final BookAccessor accessor, @NonNull final BookPage page,
        @NonNull final List<BookPage.PageShowType> showTypes) {
        final BookContext bookConfig = accessor.getBookConfig();
        // Codes are joined in list order, so two types with codes a and b are stored as "a,b".
        final String[] names = new String[showTypes.size()];
        int i = 0;
        for (final BookPage.PageShowType act : showTypes) {
            names[i++] = act.getCode();
        }

        // The page's types are updated and the transaction committed only when addRelation
        // returns true. A false result or any exception, including a failed ObjectType cast, ends
        // the transaction uncommitted and returns false.
        boolean done = false;
        bookConfig.startTransaction();
        try {
            final boolean res = bookConfig.getTable(ObjectRelationTableManager.class)
                .addRelation(bookConfig.getMeta().getObjectType().getCode(), TimedKey.ZERO_ID,
                    page.getObject().getEntity().getCode(), page.getObject().getId(),
                    ObjectUtils.Joiner.join(",", names));
            if (res) {
                page.setShowTypes(showTypes);
                bookConfig.markTransactionSuccessful();
                done = true;
            }
        } catch (final Exception e) {
            done = false;
        } finally {
            bookConfig.endTransaction();
        }
        return done;
    }
}
