package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.config.BookContextV2;
import com.melvario.yomemory.v2.book.pagestore.BookPageDao;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

/**
 * Util helper for BookItem page use.
 */
public class DayPageSaverV2 extends com.melvario.yomemory.common.book.ui.day.DayPageLoader {

    /**
     * The book must be a BookContextV2, because bindPage needs its database manager. Any other
     * accessor fails the cast.
     */
    @Override
    public void loadPageExtras(
            @NonNull BookAccessor book,
            @NonNull BaseDayPage page) {
        bindPage((BookContextV2)book, page);
    }

    /**
     * Set icon image for a book page.
     * 
     * @param book   Book.
     * @param page   book page.
     * @param srcIcon source icon path for book page.
     * @return load result(successful/failed).
     */
    public static boolean saveIcon(@NonNull BookAccessor book, @NonNull BookPage page,
            @Nullable String srcIcon) {
        // Every existing page_icon relation of the page is removed before a new one is added. This leaves at most one
        // icon per page, and an empty source means the icon is cleared.
        final BookContext context = book.getBookConfig();
        try {
            final FileTableManager fileManager = context.getTable(FileTableManager.class);
            final ObjectRelationTableManager objectRelationTable = context
                    .getTable(ObjectRelationTableManager.class);

            // Clearing the icon counts as success; no file record is touched.
            if (ObjectUtils.isEmpty(srcIcon)) {
                objectRelationTable.deleteRelationsByName(page.getKey(),
                        "page_icon");
                return true;
            }

            // A file already registered under the same source path is reused. A new record is
            // created only for an image type recognised by suffix.
            FileBookItem file = fileManager.findBySourceFile(srcIcon);
            if (file == null) {
                final BookFileType type = BookFileType.findBySuffix(srcIcon);
                if (null == type || MediaType.IMAGE != type.getTopType()) {
                    return false;
                }
                file = new FileBookItem(context.getMeta()
                        .getAuthor(), context
                        .getMeta().getSequence());
                file.setFileType(type, srcIcon);
                final long fileId = fileManager.insert(file);
                // An insert id of zero or less is taken as failure, and no relation is added.
                if (fileId <= 0) {
                    return false;
                }
            }

            objectRelationTable.deleteRelationsByName(page.getKey(),
                    "page_icon");
            final boolean result = objectRelationTable.addRelation(page.getKey(),
                    file.getKey(), "page_icon");
            // The page's icon id changes only when the relation was stored. Any exception makes
            // the method return false.
            if (result) {
                // all ok
                page.setIcon(file.getKey().getId());
            }

            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Load book derived data.
     * 
     * @param book accessor.
     * @param page book page.
     */
    public void bindPage(@NonNull BookContextV2 book, @NonNull BaseDayPage<BookPage> page) {
        // The base extras load first, then the tracks whose time range matches the page are
        // attached.
        super.loadPageExtras(book, page);
        page.getTrackOptions().setData(BookHelper.findTrackByRange(book,
                page.getPage()));
    }

    /**
     * Passes the page to the book's page table.
     * 
     * @param book   book.
     * @param page   book page.
     * @return result of the page table.
     */
    public boolean isPageRated(
            @NonNull BookAccessor book, @NonNull BookPage page
    ) {
        // Returns the result of BookPageDao.updateTimes for this page.
        final BookPageDao pageManager = book.getBookConfig().getTable(BookPageDao.class);
        return pageManager.updateTimes(page);
    }
}
