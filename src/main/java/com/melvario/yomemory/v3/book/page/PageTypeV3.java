/*
 * Builds, looks up, lays out on a map and deletes the pages of a book whose metadata may name a
 * default content class. At construction createInfo resolves that class, its object table and an
 * optional Time addon into a BookInfo; info and the pageTypes list built from it then stay fixed.
 * Day pages, page bounds, date-based titles and map tracks all need a BookInfo with a time holder
 * (info.parent) and otherwise return null or nothing. Stored pages go through createAndInsertPage,
 * and the default-type and file paths first pick a free title with resolveContent. removePage
 * deletes the page row, its unshared content and its files inside one transaction.
 */
package com.melvario.yomemory.v3.book.page;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItem;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.PageTable;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.book.map.PageTrack;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableManager;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.dynamic.AddonTableManager;

import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.DynamicObjectQuery;
import org.melvario.cache.FileUtils;
import org.melvario.location.ProviderLocation;
import org.melvario.model.AttributeHelper;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.DrawableFactory;
import org.melvario.model.ObjectKey;
import org.melvario.model.Pair;
import org.melvario.model.YoClass;
import org.melvario.addon.TimeAddon;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeSpan;
import org.melvario.g.time.TimeUtil;

public class PageTypeV3 extends PageType {

    /**
     * Cache for getMapItems; it is replaced by a fresh list whenever the cache is bypassed or
     * still null.
     */
    @Nullable
    private List<PageTrack> tracks;

    /**
     * Null when the book has no metadata or no default page type, or when that class or its table
     * cannot be found; a missing Time addon table makes createInfo throw instead.
     */
    @Nullable
    private final BookInfo info;

    /**
     * Offered types in display order: plain, then the default-class type when info exists, then
     * quote.
     */
    @NonNull
    private final List<PageTypeInfo> pageTypes;

    /**
     * info must be assigned before pageTypes because the list includes info.settings. A
     * RuntimeException from createInfo aborts construction.
     */
    protected PageTypeV3(@NonNull final BookContext bookAccessor) {
        super(bookAccessor);
        this.info = createInfo();
        if (this.info == null)
            this.pageTypes = Collections.unmodifiableList(Arrays.asList(PLAIN_TYPE, QUOTE_TYPE));
        else
            this.pageTypes = Collections.unmodifiableList(Arrays.asList(PLAIN_TYPE, info.settings, QUOTE_TYPE));
    }

    /**
     * Deletes from disk the file of a FileBookItem in the list, skipping items that are not
     * FileBookItem and files that do not exist. It returns at the first file that exists, with the
     * result of FileUtils.deleteRecursive, or false if that throws, so later items are not
     * reached. It returns true when no listed file exists, including for an empty list.
     */
    private static boolean deletePageFiles(@NonNull final BookAccessor bookAccessor,
            @NonNull final List<BookItem> delete) {
        final Book book = bookAccessor.getBook();
        for (final BookItem obj : delete) {
            if (!FileBookItem.class.isInstance(obj))
                continue;

            final String filePath = BookFileUtil.getItemFilePath(book, (FileBookItem)obj);
            final File file = new File(filePath);
            if (!file.exists())
                continue;// file not present
            try {
                return FileUtils.deleteRecursive(file);
            } catch (final Exception e) {
                // do nothing
            }
            return false;
        }
        // no file to delete
        return true;
    }

    /**
     * Forwards both ids unchanged to createDayPage as its begin and end times.
     */
    @Nullable
    @Override
    public BookPage getPageByIds(final long bookId,
            final long pageId) {
        return createDayPage(bookId, pageId);
    }

    @Nullable
    @Override
    public BookPage createTextPage(@NonNull final String path, @NonNull final String title,
                                   final int order) {
        return createTextPageImpl(path, title, order);
    }

    @Nullable
    @Override
    public BookPage createPage(@NonNull final String pageType, @Nullable final String title, @NonNull final String path, final int order, @Nullable final String content) {
        return createPageImpl(pageType, title, path, order, content);
    }

    @Override
    public BookPage createPageFromFile(@NonNull final String path, @Nullable final String content,
            @NonNull final DynamicObject importedFile) {
        return createFileImpl(path, content, importedFile);
    }

    @Nullable
    @Override
    public BookPage createPageFromRecord(
            @NonNull final MutableObjectHolder mutableObjectHolder) {
        return findPageByHolder(mutableObjectHolder);
    }

    /**
     * Delegates to removePage, so null means the page was deleted and an Exception carries the
     * failure message.
     */
    @Override
    public Exception validatePage(@NonNull final BookPage bookPage) {
        return removePage((com.melvario.yomemory.v3.book.BookPage)bookPage);
    }

    /**
     * Builds an unsaved page whose content is a fresh snapshot of the default class with its date
     * set to the start day; it returns null without metadata or a time holder. Title example:
     * begin and end on the same day give endDay - beginDay = 86,400,000 ms, so a single date; end
     * on the next day gives 172,800,000 ms, so "begin-end", where the end date is endDay minus one
     * day.
     */
    @Nullable
    public com.melvario.yomemory.v3.book.BookPage createDayPage(final long begin, final long end) {
        final BookContext bookAccessor = (BookContext)getBook();
        final BookSettings pageBook = bookAccessor.getMetadata();
        if (pageBook == null)
            return null;
        final BookInfo info = getInfo();

        if (info == null || info.parent == null)
            return null;

        final long beginDay = TimeUtil.truncateToDay(begin);
        // endDay is exclusive: it is the start of the day after end.
        final long endDay = TimeUtil.truncateToDay(end) + 24 * 3600000L/* day step */;
        String title;
        if (endDay - beginDay <= 24 * 3600000L/* day step */) {
            title = IsoTimeFormats.formatByFlags(beginDay, true, false);
        } else {
            title = IsoTimeFormats.formatByFlags(beginDay, true, false) + '-' + IsoTimeFormats.formatByFlags(endDay - 24 * 3600000L/* day step */, true, false);
        }
        final DynamicObject content = info.appInfo.buildSnapshot();
        // Writes the truncated begin day, not begin itself, into the snapshot's time attribute
        // through the Time addon holder.
        info.parent.value.writeValue(content, beginDay);
        final com.melvario.yomemory.v3.book.BookPage record = new com.melvario.yomemory.v3.book.BookPage(
                new BookPage(bookAccessor.getBook().getSequence(),
                        title), content);
        // Fixed path {1}; the page is not inserted here.
        record.setPath(new long[] {1L});
        return record;
    }

    /**
     * Returns the page itself when it is already a v3 page, else loads the v3 page with the same
     * object id from the marker table.
     */
    public com.melvario.yomemory.v3.book.BookPage toV3Page(@NonNull final BookPage bookPage) {
        if (com.melvario.yomemory.v3.book.BookPage.class.isInstance(bookPage))
            return (com.melvario.yomemory.v3.book.BookPage)bookPage;

        final BookContext bookConfig = (BookContext)getBook();
        return (com.melvario.yomemory.v3.book.BookPage)bookConfig.getDbManager().getMarkerTable()
                .findById(bookPage.getObject().getId());
    }

    /**
     * A page spans one day from the time its content stores, read through the Time addon. It
     * returns null for pages that are not v3, for content that is not a DynamicObject, and for a
     * stored time of zero or below. For example, a stored time t gives start t and end t +
     * 86,400,000.
     */
    @Nullable
    @Override
    public TimeSpan getPageBounds(@NonNull final BookPage bookPage) {
        final BookInfo info = getInfo();
        if (info == null || info.parent == null)
            return null;

        if (!com.melvario.yomemory.v3.book.BookPage.class.isInstance(bookPage))
            return null;

        if (!DynamicObject.class.isInstance(((com.melvario.yomemory.v3.book.BookPage)bookPage).getContent()))
            return null;

        final Long aLong = info.parent.value
                .readTime(((DynamicObject)((com.melvario.yomemory.v3.book.BookPage)bookPage).getContent()));
        if (aLong <= 0)
            return null;
        return new TimeSpan(aLong, (aLong + 24 * 3600000L/* day step */));
    }

    @Override
    @Nullable
    public DrawableDescriptor createPageView(@NonNull final Context activity,
            @NonNull final BookPage page) {
        // toV3Page runs first, so a page that is not v3 is looked up by object id; null when no
        // marker renderer exists for the content's class.
        final com.melvario.yomemory.v3.book.BookPage v3Page = toV3Page(page);
        final CachedRenderer renderer = ((BookContext)getBook()).getCache().findRendererFor(
                RendererType.MARKER, v3Page.getContent().getObject().getEntity());
        if (renderer == null)
            return null;

        return renderer.buildMarker(activity, getBook(), v3Page.getContent(), null, null);
    }

    /**
     * Finds the pages related to holder under the BOOK_PAGE relation code and loads only the
     * first; null when there are none.
     */
    @Nullable
    public com.melvario.yomemory.v3.book.BookPage findPageByHolder(@NonNull final MutableObjectHolder holder) {
        final List<ObjectKey> pages = ((BookContext)getBook()).getDbManager()
                .getTable(ObjectRelationTableManager.class).findRelatedObjects(
                        ObjectType.BOOK_PAGE.getCode(), holder);
        if (pages.isEmpty())
            return null;

        return (com.melvario.yomemory.v3.book.BookPage)((BookContext)getBook()).getDbManager().getMarkerTable()
                .findById(pages.get(0).getId());
    }

    @NonNull
    @Override
    public List<PageTypeInfo> getPageTypes() {
        return pageTypes;
    }

    @Nullable
    public BookInfo getInfo() {
        return info;
    }

    /**
     * Resolves the default content class step by step. Missing metadata or an empty type name
     * returns null quietly; a missing class or class table is logged and returns null. Without a
     * "Time" addon the BookInfo has no time holder, so the date features stay off. With the addon
     * but no addon table it throws, and the exception escapes the constructor.
     */
    @Nullable
    protected BookInfo createInfo() {
        final BookContext bookAccessor = (BookContext)getBook();
        BookSettings pageBook = bookAccessor.getMetadata();
        if (pageBook == null) {
            return null;
        }
        final String defaultContentType = pageBook.getDefaultPageType();
        if (ObjectUtils.isEmpty(defaultContentType)) {
            return null;
        }
        final YoClass appInfo = bookAccessor.getRootNode().findClass(new String[] {defaultContentType});
        if (appInfo == null) {
            LogUtil.error("PageFactoryV3", "class not found: " + defaultContentType, null);
            return null;
        }

        final DynamicObjectQuery table = bookAccessor.getDbManager()
                .getTable(ClassTableManager.class).getTable(appInfo.getCode());
        if (table == null) {
            LogUtil.error("PageFactoryV3", "class table not found: " + appInfo.getCode(), null);
            return null;
        }

        // This settings entry is the type listed in pageTypes and matched by name in
        // createPageImpl and resolveContent.
        final PageTypeInfo settings = new PageTypeInfo(DrawableFactory.resolve(appInfo.getNameDesc()),
                appInfo.getCode(), true);
        final BaseObjectTable marker = (BaseObjectTable)table.getTable();
        final TimeAddon timeAddon = (TimeAddon)appInfo.findAddon("Time");
        if (timeAddon == null) {
            return new BookInfo(appInfo, marker, settings);
        }
        final AddonObjectTable addonTable = bookAccessor.getDbManager()
                .getTable(AddonTableManager.class).getAddonTable(timeAddon);
        if (addonTable == null) {
            throw new RuntimeException("addon table not found: " + timeAddon.getCode());
        }

        return new BookInfo(appInfo, marker, settings, new BookInfo.Holder(timeAddon, addonTable));
    }

    /**
     * Builds one map track per dated page from the GPS routes recorded within that page's day,
     * ordered by page start time. With useCache the previous list is returned if there is one.
     * Otherwise the field is replaced first, so a book without a time holder caches an empty list.
     */
    @NonNull
    @Override
    public List<PageTrack> getMapItems(final boolean useCache) {
        if (useCache && tracks != null)
            return tracks;
        tracks = new ArrayList<>();

        final BookInfo info = getInfo();
        if (info == null || info.parent == null)
            return tracks;

        final com.melvario.yomemory.common.book.context.BookContext bookConfig = getBook().getBookConfig();
        final PageTableManager pageBook = bookConfig.getPageBook();
        final TrackObjTableManager table = bookConfig.getTable(TrackObjTableManager.class);
        final List<Pair<TimeSpan, BookPage>> timeSpans = new ArrayList<>();
        for (final BookPage bookPage : (List<BookPage>)pageBook.listAll()) {
            final TimeSpan bounds = getPageBounds(bookPage);
            if (bounds == null)
                continue;
            timeSpans.add(new Pair<TimeSpan, BookPage>(bounds, bookPage));
        }
        // Compares by sign instead of returning (int) diff, because casting a long millisecond
        // difference to int could flip its sign.
        Collections.sort(timeSpans,
                new Comparator<Pair<TimeSpan, BookPage>>() {
                    @Override
                    public int compare(final Pair<TimeSpan, BookPage> lhs,
                            final Pair<TimeSpan, BookPage> rhs) {
                        final long diff = lhs.getFirst().getStart() - rhs.getFirst().getStart();
                        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
                    }
                });

        // lastTrack is the previous page's track that came from routes, or null; it links
        // consecutive pages.
        PageTrack lastTrack = null;

        for (final Pair<TimeSpan, BookPage> pair : timeSpans) {
            final TimeSpan timeSpan = pair.getFirst();
            final BookPage bookPage = pair.getSecond();
            final List<GpsItem.NewRoute> search = table
                    .search(null, new long[] {
                            timeSpan.getStart(), timeSpan.getEnd()
                    });

            PageTrack track;
            // A page without routes gets a minimal track at the previous track's end, offset by
            // 0.00001 degrees in latitude and longitude. lastTrack is then cleared, so a second
            // routeless page in a row is skipped, as is one with no track before it.
            if (search.isEmpty()) {
                if (lastTrack == null) {
                    continue;
                }
                final ProviderLocation startLocation = lastTrack.getEndLoc();
                final ProviderLocation endLocation = startLocation.withCoordinates(startLocation.getLatitude() + 0.00001d,
                        startLocation.getLongitude() + 0.00001d, startLocation.getAltitude());
                track = new PageTrack(bookPage, startLocation, endLocation);
                lastTrack = null;
            } else {
                // Uses the begin of the first returned route and the end of the last.
                final ProviderLocation startLocation = search.get(0).getBeginLocation();
                final ProviderLocation endLocation = search.get(search.size() - 1).getEndLocation();
                // When this page starts near where the previous track ended, both ends are moved
                // by 0.00001 degrees in latitude and longitude.
                if (lastTrack == null || !startLocation.isNear(lastTrack.getEndLoc())) {
                    track = new PageTrack(bookPage, startLocation, endLocation);
                } else {
                    final ProviderLocation shiftedStart = startLocation.withCoordinates(startLocation.getLatitude() + 0.00001d,
                            startLocation.getLongitude() + 0.00001d, startLocation.getAltitude());
                    final ProviderLocation shiftedEnd = endLocation.withCoordinates(endLocation.getLatitude() + 0.00001d,
                            endLocation.getLongitude() + 0.00001d, endLocation.getAltitude());
                    track = new PageTrack(bookPage, shiftedStart, shiftedEnd);
                }
                lastTrack = track;
            }
            tracks.add(track);
        }
        return tracks;
    }

    @Override
    public String getName() {
        return "PageFactoryV3";
    }

    /**
     * Deletes a page, and whatever only it references, inside one transaction; returns null on
     * success or an Exception with a localized message. Each failure returns before
     * markTransactionSuccessful, and endTransaction runs in finally on every path, including
     * exceptions, which are logged and wrapped.
     */
    public Exception removePage(@NonNull final com.melvario.yomemory.v3.book.BookPage page) {
        // drop page
        final BookAccessor bookAccessor = getBook();
        final com.melvario.yomemory.common.book.context.BookContext bookConfig = bookAccessor.getBookConfig();
        final ObjectRelationTableManager relations = bookConfig
                .getTable(ObjectRelationTableManager.class);
        final YmdTableManager ymdFileTable = bookConfig.getTable(YmdTableManager.class);

        bookConfig.startTransaction();
        try {
            final BookInfo info = getInfo();
            final List<BookItem> deleteFiles = new ArrayList<>();
            // The document is the content itself when that is a DocumentBook; otherwise it is the
            // one the page store finds for the content, possibly null.
            final DocumentBook document;
            if (DocumentBook.class.isInstance(page.getContent())) {
                document = (DocumentBook)page.getContent();
            } else {
                document = bookAccessor.getPageStore().findPageFor(page.getContent());
            }
            boolean deleted = true;
            if (document != null) {
                final List<ObjectKey> objectKeys = relations
                        .findRelatedObjectsByRef(document);
                // The document row is deleted and its file queued only when at most one relation
                // refers to it.
                if (objectKeys.isEmpty() || objectKeys.size() == 1) {
                    if (!ymdFileTable.deleteObjectById(document.getObject().getId())) {
                        return new Exception(YomApp.getInstance().getString(R.string.page_remove_failed_db_error));
                    }
                    deleteFiles.add(document);
                }
            }
            // For other content, a DynamicObject of the default class is deleted when at most one
            // relation refers to it. A DynamicObject of another class is kept, with deleted still
            // true. Without info, or with content that is not a DynamicObject, the removal fails
            // with a warning.
            if (!DocumentBook.class.isInstance(page.getContent())) {
                if (info != null
                        && DynamicObject.class.isInstance(page.getContent())) {
                    final DynamicObject content = (DynamicObject)page.getContent();
                    if (content.getObject().getEntity().equals(info.appInfo)) {
                        final List<ObjectKey> objectKeys = relations
                                .findRelatedObjectsByRef(content);
                        if (objectKeys.isEmpty() || objectKeys.size() == 1) {
                            deleted = bookConfig.getDefinitions().deleteObject(content);
                        }
                    }
                } else {
                    deleted = false;
                    LogUtil.warn("PageFactoryV3", "unsupported page type: "
                            + page.getContent().getObject().getEntity(), null);
                }
            }
            if (!deleted) {
                return new Exception(YomApp.getInstance().getString(R.string.page_remove_failed_db_error));
            }
            // The page row is dropped only after its content is deleted, and files go last, so a
            // database failure leaves them on disk.
            if (!bookConfig.getPageBook().deletePage(page)) {
                return new Exception(YomApp.getInstance().getString(R.string.page_remove_failed_db_error));
            }
            if (!deletePageFiles(bookAccessor, deleteFiles)) {
                return new Exception(YomApp.getInstance().getString(R.string.page_remove_failed_file_error));
            }

            bookConfig.markTransactionSuccessful();
            return null;
        } catch (final Exception e) {
            LogUtil.error("PageFactoryV3", "remove page failed: " + page.getTitle(), e);
            return new Exception(YomApp.getInstance().getString(R.string.tip_LocalError_desc), e);
        } finally {
            bookConfig.endTransaction();
        }
    }

    /**
     * Picks a title not yet in the page table. A free non-empty title is returned as is; a taken
     * one is numbered, so a taken "Trip" gives "Trip-1", then "Trip-2" and so on. With no title, a
     * quote page with a DynamicObject tries its display value, then "<class name>-<value>". A
     * default-type page with a positive time tries its date, then "<type>-<date>". Whatever base
     * name is left is numbered from 1.
     */
    @Nullable
    @Override
    public String resolveContent(@NonNull String pageType, @Nullable String title, @Nullable MutableObjectHolder holder) {
        final TableManager.Exists exists = getBook().getBookConfig().getPageBook().getExists();
        if (!ObjectUtils.isEmpty(title) && !exists.hasRowWith(PageTable.title, title)) {
            return title;
        }
        // has starts true, so the loop always runs at least once and result is always replaced.
        boolean has = true;
        if (ObjectUtils.isEmpty(title)) {
            if (QUOTE_TYPE.getName().equals(pageType) && holder != null) {
                if (!DynamicObject.class.isInstance(holder)) {
                    pageType = DrawableFactory.resolve(holder.getObject().getEntity().getNameDesc());
                } else {
                    final String name = AttributeHelper.getDisplayValue((DynamicObject)holder);
                    if (!exists.hasRowWith(PageTable.title, name))
                        return name;
                    pageType = DrawableFactory.resolve(((DynamicObject)holder).getObject().getEntity().getNameDesc()) + '-' + name;
                    if (!exists.hasRowWith(PageTable.title, pageType))
                        return pageType;
                    title = pageType;
                }
            } else if (info != null && info.settings.getName().equals(pageType) &&
                    info.parent != null && DynamicObject.class.isInstance(holder)) {
                final long time = IsoTimeFormats.parseOr(
                        ((DynamicObject)holder).getAttribute(info.parent.value.getDatetimeAttr()), 0L);
                if (time > 0) {
                    final String name = IsoTimeFormats.formatByFlags(time, true, false);
                    if (!exists.hasRowWith(PageTable.title, name))
                        return name;
                    pageType = pageType + '-' + name;
                    if (!exists.hasRowWith(PageTable.title, pageType))
                        return pageType;
                }
            }
        } else {
            // existing title: number it
            pageType = title;
        }
        String result = title;
        int index = 1;
        // Probes suffixes 1, 2, 3 and upward until a title is free.
        while (has) {
            result = pageType + '-' + index++;
            has = exists.hasRowWith(PageTable.title, result);
        }
        return result;
    }

    /**
     * Gives the document behind a holder. A v3 page with DocumentBook content returns that content
     * directly; otherwise findPageRecord runs on the page's content or on the holder itself. A v3
     * page with null content is logged and throws an Error.
     */
    @Nullable
    @Override
    public DocumentBook findPageFor(@NonNull final MutableObjectHolder holder) {
        if (com.melvario.yomemory.v3.book.BookPage.class.isInstance(holder)) {
            final MutableObjectHolder content = ((com.melvario.yomemory.v3.book.BookPage)holder).getContent();
            if (content == null) {
                LogUtil.wtf("PageFactoryV3", "page content is null: " + holder, new NullPointerException());
                throw new Error("page content is null: " + holder);
            }
            if (DocumentBook.class.isInstance(content)) {
                return (DocumentBook)content;
            }

            return findPageRecord(content);
        }

        return findPageRecord(holder);
    }

    /**
     * For a v3 page with DocumentBook content, it makes sure that document has a row in the ymd
     * table, saving it if missing, and returns null only when that save returns -1. Other pages
     * and contents are resolved through the page book's findOwnerDocument.
     */
    @Nullable
    @Override
    public DocumentBook findPageByPage(@NonNull BookPage bookPage) {
        final BookContext bookContext = (BookContext)getBook();
        if (!com.melvario.yomemory.v3.book.BookPage.class.isInstance(bookPage))
            return bookContext.getDbManager().getPageBook().findOwnerDocument(bookPage);
        final MutableObjectHolder content = ((com.melvario.yomemory.v3.book.BookPage) bookPage).getContent();
        if (DocumentBook.class.isInstance(content)) {
            final DocumentBook bookDocument = (DocumentBook)content;
            YmdTableManager ymdFileTable = bookContext.getDbManager().getTable(
                    YmdTableManager.class);
            if (ymdFileTable.getExists().hasId(bookDocument.getId()))
                return bookDocument;
            if (-1 == ymdFileTable.save(bookPage, bookDocument)) {
                LogUtil.error("PageFactoryV3", "add ymd file failed", null);
                return null;
            }
            return bookDocument;
        }
        else
            return bookContext.getDbManager().getPageBook().findOwnerDocument(content);
    }

    /**
     * Builds the request that opens a page. The page is resolved to a v3 page first; null is
     * returned when it cannot be found or when its content is neither a book document nor a
     * DynamicObject.
     */
    @Override
    public FragmentFactory.FragmentRequest createFragmentRequest(@NonNull final BookPage bookPage,
                                                                 final boolean canAddToBook, final boolean canModify) {
        final BookContext bookContext = (BookContext)getBook();
        com.melvario.yomemory.v3.book.BookPage page;
        if (com.melvario.yomemory.v3.book.BookPage.class.isInstance(bookPage))
            page = (com.melvario.yomemory.v3.book.BookPage)bookPage;
        else {
            page = (com.melvario.yomemory.v3.book.BookPage)bookContext.getDbManager().getMarkerTable().findById(bookPage.getObject().getId());
            if (page == null) {
                LogUtil.warn("PageFactoryV3", "cannot found page:" + bookPage.getId(), null);
                return null;
            }
        }

        // When neither adding nor modifying is allowed, it opens the plain "book" view with the
        // book and page ids and a false last flag, whatever the content type.
        if (!canModify && !canAddToBook) {
            final Bundle args = new Bundle();
            args.putLong("book", bookPage.getBookId());
            args.putLong("page", bookPage.getId());
            return new FragmentFactory.FragmentRequest(UrlUtil.buildObjectUrl(bookPage), "book", args, false);
        }
        FragmentFactory.FragmentRequest request;
        final MutableObjectHolder holder = page.getContent();

        final Bundle args = new Bundle();
        args.putLong("book", bookPage.getBookId());

        final String fragTag;
        // Documents are opened by the page's own object ids and title; DynamicObject content is
        // opened by the content object's type code, sequence and id. The edit tags are chosen when
        // canModify is true.
        if (ObjectType.BOOK_DOCUMENT.equals(holder.getObject().getEntity())) {
            args.putString("type", bookPage.getObject().getEntity().getCode());
            args.putLong("gid", bookPage.getObject().getSequence());
            args.putLong("id", bookPage.getObject().getId());
            args.putString("title", bookPage.getTitle());

            fragTag = canModify ? "doc_edit" : "doc";
        } else if (!DynamicObject.class.isInstance(holder)) {

            return null;
        } else {
            final DynamicObject object = (DynamicObject)holder;

            args.putString("type", object.getObject().getEntity().getCode());
            args.putLong("gid", object.getObject().getSequence());
            args.putLong("id", object.getObject().getId());

            fragTag = canModify ? "tag_edit" : "tag_view";
        }
        request = new FragmentFactory.FragmentRequest(UrlUtil.buildObjectUrl(bookPage), fragTag, args, true);
        return request;
    }

    /**
     * Text pages hold a new DocumentBook built from the book's sequence.
     */
    @Nullable
    private com.melvario.yomemory.v3.book.BookPage createTextPageImpl(String path, String title, int order) {
        return createAndInsertPage(path, title, order,
                new DocumentBook(getBook().getBook().getSequence()));
    }

    /**
     * For the default-class type, content must be a descriptor URL; the object it names is loaded,
     * given a free title and inserted. Empty or unparseable content, or an empty title, gives
     * null. All other types go to the superclass, whose result is cast to a v3 page.
     */
    @Nullable
    public com.melvario.yomemory.v3.book.BookPage createPageImpl(@NonNull String pageType, @Nullable String title, @NonNull String path, int order,
            @Nullable String content) {
        if (info != null && info.settings.getName().equals(pageType)) {
            if (ObjectUtils.isEmpty(content))
                return null;

            final BookItemDescriptor descriptor = BookItemDescriptor.BookItemDescriptorFactory
                    .parseDescriptorUrl(content);
            if (descriptor == null)
                return null;

            DynamicObject dynamic = ((BookContext)getBook()).getDbManager().getDefinitions().loadObject(descriptor);
            title = resolveContent(pageType, title, dynamic);
            if (ObjectUtils.isEmpty(title))
                return null;
            return createPageChecked(path, title, order, dynamic);
        } else
            return (com.melvario.yomemory.v3.book.BookPage)super.createPage(pageType, title, path, order, content);
    }

    /**
     * Inserts a page at order 0 whose content is the imported object, titled as a quote page
     * through resolveContent. An empty path is replaced by "/<id>" of the first page the marker
     * table returns, so id 42 gives "/42". No such page, or any exception, gives null.
     */
    public com.melvario.yomemory.v3.book.BookPage createFileImpl(@NonNull String path, @Nullable String title, @NonNull DynamicObject dynamic) {
        final BookContext bookContext = (BookContext)getBook();

        title = resolveContent(QUOTE_TYPE.getName(), title, dynamic);
        if (ObjectUtils.isEmpty(title))
            return null;
        try {
            if (ObjectUtils.isEmpty(path)) {
                final com.melvario.yomemory.v3.book.BookPage one = (com.melvario.yomemory.v3.book.BookPage)bookContext.getDbManager().getMarkerTable().findOne();
                if (one == null)
                    return null;
                path = "/" + one.getObject().getId();
            }
            return createAndInsertPage(path, title, 0, dynamic);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first argument is used as the path. A missing default page type only logs a warning; the
     * page is still inserted.
     */
    private com.melvario.yomemory.v3.book.BookPage createPageChecked(@NonNull String pageType, @NonNull String title,
                                         int order, @NonNull DynamicObject content) {
        if (getInfo() == null) {
            LogUtil.warn("PageFactoryV3", "Default page is not define", null);
        }
        return createAndInsertPage(pageType, title, order, content);
    }

    /**
     * Wraps content in a new v3 page with the given order and with the path parsed to longs by
     * BookHelper.parseLongs, then inserts it in a transaction. A false insert or a BookException
     * returns null without marking success; endTransaction always runs.
     */
    @Nullable
    private com.melvario.yomemory.v3.book.BookPage createAndInsertPage(String path, String title, int order, @NonNull MutableObjectHolder content) {
        final com.melvario.yomemory.v3.book.BookPage bookPage = new com.melvario.yomemory.v3.book.BookPage(
                new BookPage(getBook().getBook().getSequence(),
                        title), content);
        bookPage.setShowOrder(order);
        bookPage.setPath(BookHelper.parseLongs(path));
        final BookDbManager bookDbManager = ((BookContext)getBook()).getDbManager();
        bookDbManager.startTransaction();
        try {
            if (!bookDbManager.getMarkerTable().insertPage(bookPage))
                return null;
            bookDbManager.markTransactionSuccessful();
            return bookPage;
        } catch (BookException bookException) {
            LogUtil.error("PageFactoryV3", "insert page table failed", bookException);
            return null;
        } finally {
            bookDbManager.endTransaction();
        }
    }
}
