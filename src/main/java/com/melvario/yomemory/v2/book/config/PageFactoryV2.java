/*
 * Creates, looks up and removes pages for a v2 book, backing the PageType overrides at the top
 * with its own public methods. New pages are written by insertPageInternal inside a database
 * transaction that inserts the page row and either saves a fresh DocumentBook with it or relates
 * it to a given document. newPageFromRequest wraps that in an outer transaction that first finds
 * or stores the document for a request object. Titles pass through resolveContent so that no two
 * pages share one. Lookups go from a holder to its document and then through object relations to
 * the page row, and removal deletes the page's folder on disk before its record.
 */
package com.melvario.yomemory.v2.book.config;


import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.FileTable;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PageTable;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.book.map.PageTrack;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.melvario.cache.FileUtils;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableManager.Exists;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeSpan;
import org.melvario.g.time.TimeUtil;

public class PageFactoryV2 extends PageType {

    /**
     * Built when the class loads, so YomApp.getApp() must already return the running app at that
     * point; newNamedPage compares a requested name with DIARY_TYPE.getName() to choose the diary
     * branch.
     */
    private static final PageTypeInfo DIARY_TYPE =
            new PageTypeInfo(YomApp.getApp().getString(R.string.page_type_diary), "Time", false);

    /**
     * Fixed, read-only list returned as is by getPageTypes, in the order plain, diary, quote;
     * callers cannot add to it.
     */
    private final List<PageTypeInfo> pageTypes = Collections.unmodifiableList(
            Arrays.asList(PLAIN_TYPE, DIARY_TYPE, QUOTE_TYPE));

    /**
     * Builds a new, unsaved page covering the days of the two times instead of reading a stored
     * one; see newDayPage.
     */
    @Override
    @NonNull
    public BookPage getPageByIds(long beginTime, long endTime) {
        return newDayPage(beginTime, endTime);
    }

    @Override
    @Nullable
    public BookPage createTextPage(@NonNull String path, @NonNull String title, int order) {
        return newPage(path, title, order);
    }

    /**
     * Delegates to newNamedPage: the diary name gets a one-day page whose day comes from the last
     * argument, and other names go through the base class.
     */
    @Override
    @Nullable
    public BookPage createPage(@NonNull String name, @Nullable String timeString, @NonNull String path,
            int order, @Nullable String more) {
        return newNamedPage(name, timeString, path, order, more);
    }

    /**
     * Adds a page tied to the document stored for the given object; gives null when the book has
     * no page yet or any store step fails.
     */
    @Override
    public BookPage createPageFromFile(@NonNull String path, @Nullable String title,
            @NonNull DynamicObject file) {
        return newPageFromRequest(path, title, file);
    }

    /**
     * Resolves the holder to its document and then to the related page row; null if either link is
     * missing.
     */
    @Override
    @Nullable
    public BookPage createPageFromRecord(@NonNull MutableObjectHolder holder) {
        return findPage(holder);
    }

    /**
     * Passes to removePage, so the page's folder and record are deleted; the result is null on
     * success or an Exception whose message names the failing step.
     */
    @Override
    public Exception validatePage(@NonNull BookPage page) {
        return removePage((com.melvario.yomemory.v2.book.BookPage) page);
    }

    /**
     * Package-private, so instances are created from within this package.
     */
    PageFactoryV2(@NonNull BookContextV2 bookContext) {
        super(bookContext);
    }

    // Deletes the page's document folder if it exists, otherwise its page folder.
    private static boolean isFileReady(@NonNull BookAccessor accessor, @NonNull BookPage page) {
        final EncryptedBook book = accessor.getBook();
        final DocumentBook document = accessor.getPageStore().findPageFor((MutableObjectHolder) page);
        // If the document's folder exists, its delete decides the result and the page folder is
        // not looked at; a throwing delete counts as false.
        if (document != null) {
            String s = BookFileUtil.getPageFilePath(book, document);
            File f = new File(s);
            if (f.exists()) {
                try {
                    return FileUtils.deleteRecursive(f);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        String s = BookFileUtil.getPageFilePath(book, page);
        File f = new File(s);
        // Nothing on disk counts as success, so removePage can go on to delete the database
        // record.
        if (!f.exists()) {
            return true;
        }
        try {
            return FileUtils.deleteRecursive(f);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds an unsaved page spanning whole days: beginTime is cut to its day start and the end
     * runs to the start of the day after endTime's day. Example: both times on one day give a span
     * of exactly 86400000 ms and a one-date title; an end on the next day gives 172800000 ms and a
     * title of the start date, '-', and that exclusive end date.
     */
    @NonNull
    public com.melvario.yomemory.v2.book.BookPage newDayPage(long beginTime, long endTime) {
        long dayStart = TimeUtil.truncateToDay(beginTime);
        long dayEnd = TimeUtil.truncateToDay(endTime) + 86400000L;
        String title = (dayEnd - dayStart) <= 86400000L ?
                IsoTimeFormats.formatByFlags(dayStart, true, false) :
                (IsoTimeFormats.formatByFlags(dayStart, true, false) + '-' +
                        IsoTimeFormats.formatByFlags(dayEnd, true, false));

        final com.melvario.yomemory.v2.book.BookPage p = new com.melvario.yomemory.v2.book.BookPage(((BookContextV2) getBook()).getBook().getSequence(), TypedItem.DEFAULT_ID,
                TimedKey.ZERO_ID, title, dayStart, dayEnd);
        p.setPath(new long[]{1});
        return p;
    }

    @Override
    public TimeSpan getPageBounds(@NonNull BookPage page) {
        // Can return null: a page that is not a com.melvario.yomemory.v2.book.BookPage is looked up by its object, and has no
        // bounds if the lookup finds nothing.
        final com.melvario.yomemory.v2.book.BookPage bookPage;
        if (com.melvario.yomemory.v2.book.BookPage.class.isInstance(page)) {
            bookPage = (com.melvario.yomemory.v2.book.BookPage) page;
        } else {
            bookPage = ((BookContextV2) getBook()).getDbManager().getBookStore().findById(page.getObject().getId());
            if (bookPage == null) {
                return null;
            }
        }
        return new TimeSpan(bookPage.getBeginTime(), bookPage.getEndTime());
    }

    @Override
    public DrawableDescriptor createPageView(@NonNull Context context, @NonNull BookPage page) {
        final BookContext bookContext = ((BookContextV2) getBook()).getDbManager();

        // Follows object relations from this page to FILE rows under the 'page_icon' key, mapping
        // each row with the book's meta into a FileBookItem.
        final List<?> files = bookContext.getTable(ObjectRelationTableManager.class)
                .selectJoinedObjects(ObjectType.BOOK_PAGE, page.getObject().getId(), ObjectType.FILE,
                        FileTable.INSTANCE, new FileTableManager.FileRowMapper(bookContext.getMeta()), "page_icon");

        if (files.isEmpty()) {

            return null;
        }

        // When several files are related, only the first is used for the icon.
        return ThumbnailUtil.getItemIcon(bookContext, (FileBookItem) files.get(0));
    }

    /**
     * Delegates to findPageRecord; newPageFromRequest uses it to reuse a document already stored
     * for a request.
     */
    @Override
    public DocumentBook findPageFor(@NonNull MutableObjectHolder holder) {
        return findPageRecord(holder);
    }

    @Nullable
    public com.melvario.yomemory.v2.book.BookPage findPage(@NonNull MutableObjectHolder holder) {

        final DocumentBook document = findPageRecord(holder);
        if (document == null) {
            return null;
        }

        // The document's relations are searched for BOOK_PAGE keys; if several pages share the
        // document, only the first key is loaded.
        final List<ObjectKey> ids = ((BookContextV2) getBook()).getDbManager()
                .getTable(ObjectRelationTableManager.class).findRelatedObjects(
                        ObjectType.BOOK_PAGE.getCode(), document);

        if (ids.isEmpty()) {
            return null;
        }

        final ObjectKey id = ids.get(0);

        return ((BookContextV2) getBook()).getDbManager().getBookStore().findById(id.getId());
    }

    /**
     * Reverse of findPage: asks the page book for the document that owns this page.
     */
    @Override
    public DocumentBook findPageByPage(@NonNull BookPage page) {
        final BookContext bookContext = ((BookContextV2) getBook()).getDbManager();

        return bookContext.getPageBook().findOwnerDocument(page);
    }

    @Override
    @NonNull
    public List<PageTypeInfo> getPageTypes() {
        return pageTypes;
    }

    @Nullable
    public com.melvario.yomemory.v2.book.BookPage newNamedPage(@NonNull String name, @Nullable String timeString, @NonNull String path,
            int order, @Nullable String tag) {
        // The time string is passed as the title candidate, so it becomes the title when unused;
        // otherwise a suffixed form is made. Example: a taken 'Walk' gives 'Walk-0'; a null
        // timeString with name 'Note' gives 'Note-0'.
        String title = resolveContent(name, timeString, null);

        if (DIARY_TYPE.getName().equals(name)) {
            // Diary pages take a one-day span starting at the picked day (tag), or at
            // TimeUtil.timeOfDay(0, 0, 0) without one. Other types go through the base class.
            return insertPage(path, title, order,
                    ObjectUtils.isEmpty(tag) ? TimeUtil.timeOfDay(0, 0, 0) : IsoTimeFormats.parse(tag));
        } else {
            // The resolved title fills the time-string slot of the base createPage, and the result
            // is cast to the v2 page type.
            final BookPage page = super.createPage(name, title, path, order, tag);
            return (com.melvario.yomemory.v2.book.BookPage) page;
        }
    }

    /**
     * Order is kept; a dayTime of 0 leaves begin and end unset, and with no document
     * insertPageInternal saves a new one for the page.
     */
    @Nullable
    public com.melvario.yomemory.v2.book.BookPage newPage(@NonNull String path, @NonNull String title, int order) {

        return insertPageInternal(path, title, order, 0, null);
    }

    public com.melvario.yomemory.v2.book.BookPage newPageFromRequest(@NonNull String path, @Nullable String title,
            @NonNull DynamicObject request) {

        final BookContextV2 bookContext = (BookContextV2) getBook();

        final BookDbManagerV2 db = bookContext.getDbManager();
        final EncryptedBook book = bookContext.getBook();

        // Titles here are resolved against the quote type's name, so an empty title becomes that
        // name with '-0' or the next free number.
        title = resolveContent(QUOTE_TYPE.getName(), title, request);

        // One transaction covers the document write and the page insert; every early return skips
        // markTransactionSuccessful, and finally always ends the transaction.
        db.startTransaction();
        try {
            // A book with no page yet gives null; the found page also supplies the default path
            // below.
            final BookPage currentPage = db.getBookStore().findOne();
            if (currentPage == null) {
                return null;
            }

            DocumentBook document;
            document = findPageFor(request);
            final boolean updateDocument;
            // A new document is saved through YmdTableManager, where -1 marks failure; an existing
            // one only gets a relation to the request.
            if (document == null) {
                document = new DocumentBook(book.getSequence());
                updateDocument = -1L != db.getTable(YmdTableManager.class).save(request, document);
            } else {
                updateDocument = db.getTable(ObjectRelationTableManager.class).addRelationByRef(request, document,
                        null);
            }
            if (!updateDocument) {
                return null;
            }

            com.melvario.yomemory.v2.book.BookPage page;

            if (ObjectUtils.isEmpty(path)) {
                // use current page anchor as default path.
                path = "/" + currentPage.getId();
            }

            // Passing the document makes insertPageInternal relate the new page to it instead of
            // creating another; insertPageInternal makes its own start and end transaction calls
            // inside this one.
            page = insertPageInternal(path, title, 0, 0L, document);
            if (page == null) {
                return null;
            }

            db.markTransactionSuccessful();
            return page;

        } catch (Exception e) {
            // Any exception, including one escaping insertPageInternal, gives null.
            return null;
        } finally {
            db.endTransaction();
        }
    }

    private com.melvario.yomemory.v2.book.BookPage insertPage(@NonNull String path, @NonNull String title, int order, long dayTime) {
        return insertPageInternal(path, title, order, dayTime, null);
    }

    /**
     * Returns the page only after the insert and the document link both succeed and the
     * transaction is marked successful; a failed step gives null.
     */
    private com.melvario.yomemory.v2.book.BookPage insertPageInternal(final String path, final String title, final int order,
            final long dayTime, @Nullable final DocumentBook document) {

        final BookContextV2 bookContext = (BookContextV2) getBook();

        final BookDbManagerV2 db = bookContext.getDbManager();
        final EncryptedBook book = bookContext.getBook();


        final com.melvario.yomemory.v2.book.BookPage page = new com.melvario.yomemory.v2.book.BookPage(book.getSequence(), title);
        page.setShowOrder(order);
        page.setPath(BookHelper.parseLongs(path));
        // Only a positive dayTime gives the page a span, from dayTime to dayTime + 86400000 ms
        // (one day); 0 leaves the times as the constructor set them.
        if (dayTime > 0) {
            page.setBeginTime(dayTime);
            page.setEndTime(dayTime + 86400000L);
        }

        db.startTransaction();
        try {
            final boolean insert = db.getBookStore().insertPage(page);
            if (!insert) {
                return null;
            }

            final boolean updateDocument;
            // Without a given document, a fresh DocumentBook is saved together with the page; with
            // one, a relation from the page's key to the document's key is added.
            if (document == null) {
                final DocumentBook newDoc = new DocumentBook(book.getSequence());
                updateDocument = -1L != db.getTable(YmdTableManager.class).save(page, newDoc);
            } else {
                updateDocument = db.getTable(ObjectRelationTableManager.class).addRelation(page.getKey(),
                        document.getKey(), null);
            }
            if (!updateDocument) {
                return null;
            }

            db.markTransactionSuccessful();

        } catch (BookException e) {
            // Only BookException is caught and logged here; other exceptions leave the method
            // after finally ends the transaction.
            LogUtil.error("PageFactoryV2", "insert page table failed", e);

            return null;

        } finally {
            db.endTransaction();
        }

        return page;
    }

    /**
     * Deletes the page folder on disk first and then the page record, in one transaction; returns
     * null on success, otherwise an Exception with a localized message that wraps the cause when
     * something threw.
     */
    public Exception removePage(@NonNull com.melvario.yomemory.v2.book.BookPage page) {
        final BookContextV2 bookContext = (BookContextV2) getBook();
        final BookDbManagerV2 db = bookContext.getDbManager();

        db.startTransaction();
        try {
            final boolean delFile = isFileReady(bookContext, page);

            // A failed folder delete stops before the record is touched, and the transaction is
            // ended without the success mark.
            if (!delFile) {
                return new Exception(YomApp.getApp().getString(R.string.page_remove_failed_file_error));
            }

            final boolean delRecord = db.getPageBook().deletePage(page);
            if (!delRecord) {
                return new Exception(YomApp.getApp().getString(R.string.page_remove_failed_db_error));
            }

            db.markTransactionSuccessful();

        } catch (Exception e) {
            LogUtil.error("PageFactoryV2", "remove page failed: " + page.getTitle(), e);
            return new Exception(YomApp.getApp().getString(R.string.tip_LocalError_desc), e);

        } finally {
            db.endTransaction();
        }

        return null;
    }

    // Returns the title if no page uses it yet, otherwise the first free "<base>-<n>".
    @NonNull
    @Override
    public String resolveContent(@NonNull String name, @Nullable String title, @Nullable MutableObjectHolder holder) {
        final Exists exists = getBook().getBookConfig().getPageBook().getExists();
        String alias;
        // alias is set to title only when title is non-empty, because || skips the assignment
        // otherwise. Example: an unused 'Trip' is returned as is; a taken 'Trip' tries 'Trip-0',
        // 'Trip-1' and so on; an empty title with name 'Note' gives 'Note-0' even when 'Note'
        // itself is free.
        if (ObjectUtils.isEmpty(title) || exists.hasRowWith(PageTable.title, (alias = title))) {
            if (!ObjectUtils.isEmpty(title)) {
                name = title;
            }
            int i = 0;
            do {
                alias = name + '-' + i++;
            } while (exists.hasRowWith(PageTable.title, alias));
        }

        return alias;
    }

    @Override
    @NonNull
    public List<PageTrack> getMapItems(boolean detail) {
        // This page type supplies no map tracks, whatever detail is.
        return Collections.emptyList();
    }

    @Override
    public FragmentFactory.FragmentRequest createFragmentRequest(@NonNull BookPage page, boolean newPage,
            boolean edit) {
        // Packs the book and page ids into the arguments and picks 'day_edit' for editing,
        // 'day_view' otherwise; the target URL is built from the page object.
        Bundle arg = new Bundle();
        arg.putLong("book", page.getBookId());
        arg.putLong("page", page.getId());
        final String fragmentName = edit ? "day_edit" : "day_view";

        return new FragmentFactory.FragmentRequest(UrlUtil.buildObjectUrl(page), fragmentName, arg, newPage);
    }

    @Override
    public String getName() {
        return "PageFactoryV2";
    }
}
