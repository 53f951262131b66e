/*
 * Stores and reads v3 book pages. insert and update both go through persist, which in one
 * transaction fills in path and show order, makes sure the page's content object and its document
 * exist, then has saveRecord write the page row and its relation to the content. queryCursor joins
 * pages through the object relation table to content objects and their parent rows, filtered to a
 * day range on the parent's datetime attribute. PageRowMapper turns each row back into a v3
 * BookPage by loading its content from the stored type and id.
 */
package com.melvario.yomemory.v3.book.table;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.v3.book.page.BookContext;
import com.melvario.yomemory.v3.book.page.BookDbManager;
import com.melvario.yomemory.v3.book.page.BookInfo;

import java.util.HashMap;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.CursorReader;
import org.melvario.db.OrmTable;
import org.melvario.db.TableDefinition;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeUtil;

public class PageTableManager extends com.melvario.yomemory.common.book.gps.PageTableManager {

    public PageTableManager() {
        super(BookPageTable.INSTANCE);
    }

    @NonNull
    @Override
    protected PageMapper mapper() {
        return createPageMapper();
    }

    @Override
    public boolean insertPage(@NonNull final BookPage page) {
        // The cast fails for pages that are not the v3 type, and the call goes to update, so
        // persist runs with isNew false.
        return update((com.melvario.yomemory.v3.book.BookPage) page);
    }

    public boolean insert(@NonNull final com.melvario.yomemory.v3.book.BookPage page) {
        return persist(page, true);
    }

    public boolean update(@NonNull final com.melvario.yomemory.v3.book.BookPage page) {
        return persist(page, false);
    }

    private boolean persist(@NonNull final com.melvario.yomemory.v3.book.BookPage page,
            final boolean isNew) {
        // The manager's database must be a BookDbManager; every early return false and every
        // exception skip markTransactionSuccessful, while endTransaction in finally always runs.
        final BookDbManager db = (BookDbManager) getDatabase();
        db.startTransaction();
        try {
            // Only updates with an empty path get the default path {1}, once the book has its
            // root page (the one page with an empty path); inserts and the first page keep it empty.
            if (CollectionUtils.isEmpty(page.getPath()) && !isNew && findOne() != null) {
                page.setPath(new long[]{1L});
            }
            // Show order places the page after those countByIds counts for its path, e.g. 3
            // counted gives 4.
            page.setShowOrder(countByIds(page.getPath()) + 1);

            // A DocumentBook whose key id is still ZERO_ID is first inserted through
            // YmdTableManager, where -1 means failure; documents with a real id are used as they
            // are.
            if (DocumentBook.class.isInstance(page.getContent())) {
                final DocumentBook document = (DocumentBook) page.getContent();
                if (ObjectKey.ZERO_ID.longValue() == document.getKey().getId()) {
                    final YmdTableManager gto = db.getTable(YmdTableManager.class);
                    if (-1L == gto.insert(document)) {
                        LogUtil.error("PageTableManagerV3", "新建页面文档失败", null);
                        return false;
                    }
                }
            } else if (DynamicObject.class.isInstance(page.getContent())) {
                final DynamicObject object = (DynamicObject) page.getContent();
                final DocumentBook document;
                // A new dynamic object is saved through the database definitions, and document
                // stays null so a blank document is then made for it.
                if (ObjectKey.ZERO_ID.longValue() == object.getObject().getId()) {
                    if (!db.getDefinitions().saveObject(object)) {
                        LogUtil.error("PageTableManagerV3", "保存页面内容对象失败", null);
                        return false;
                    }
                    document = null;
                } else {
                    // An object that already exists reuses its owner document, and gets a new
                    // blank one only when none is found.
                    document = findOwnerDocument(object);
                }
                if (document != null || null != BookDocumentUtil.createYmdFor(db, object)) {
                    // 已有内容对象的空白文档,或者创建成功一个新的空白文档
                } else {
                    LogUtil.error("PageTableManagerV3", "创建页面空白文档失败", null);
                    return false;
                }
            } else {
                // Content that is neither a DocumentBook nor a DynamicObject fails before anything
                // is written.
                return false;
            }

            if (!saveRecord(page)) {
                return false;
            }

            db.markTransactionSuccessful();

            return true;
        } catch (final Exception e) {
            // Exceptions are swallowed into a false result.
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存页面的对象记录及关联记录
     *
     * @param page 页面对象
     * @return 是否保存成功
     */
    private boolean saveRecord(@NonNull final com.melvario.yomemory.v3.book.BookPage page) {
        // Builds the row from page fields; the path array is joined to text by
        // BookHelper.joinLongs, and the content key fills the type and id columns.
        final Map<ColumnDef, Object> value = new HashMap<ColumnDef, Object>();
        value.put(BookPageTable.title, page.getTitle());
        value.put(BookPageTable.path, BookHelper.joinLongs(page.getPath()));
        value.put(BookPageTable.showOrder, page.getShowOrder());
        value.put(BookPageTable.contentTypeColumn, page.getContent().getKey().getType());
        value.put(BookPageTable.contentIdColumn, page.getContent().getKey().getId());

        if (-1L == insertObject(page, value)) {
            LogUtil.error("PageTableManagerV3", "保存页面对象失败", null);
            return false;
        }
        // The page-to-content relation is written only after the row insert succeeds, and failing
        // here also returns false inside the caller's transaction.
        if (!getDatabase().getTable(ObjectRelationTableManager.class)
                .addRelationByRef(page, page.getContent(), null)) {
            LogUtil.error("PageTableManagerV3", "保存页面对内容的引用关系失败", null);
            return false;
        }
        return true;
    }

    @Nullable
    @Override
    @SuppressWarnings("TooBroadScope")
    protected Cursor queryCursor(@NonNull final BookAccessor accessor, final long fromTime,
            final long toTime) {
        final BookContext context = (BookContext) accessor;
        // Null comes back when the context has no metadata, no page store info, or info without a
        // parent.
        if (context.getMetadata() == null) {
            return null;
        }

        final BookInfo yearInfo = context.getPageStoreV3().getInfo();
        if (yearInfo == null || yearInfo.parent == null) {
            return null;
        }

        final BaseObjectTable table = yearInfo.storage;

        final YoClass yearType = yearInfo.appInfo;
        // The filter and sort column is the parent value's datetime attribute.
        final org.melvario.dynamic.ColumnDef dateColumn = org.melvario.dynamic.ColumnDef.create(context.getDbManager(),
                yearInfo.parent.value, yearInfo.parent.value.getDatetimeAttr());

        // The range runs from the day start of fromTime to the day start after toTime, so a single
        // day D gives D and D+1 with a strict upper bound.
        final String fromDate = IsoTimeFormats
                .formatUtcByFlags(TimeUtil.truncateToDay(fromTime), true, true);
        // start of the day after toTime
        final String toDate = IsoTimeFormats
                .formatUtcByFlags(TimeUtil.truncateToDay(toTime) + 86400000L, true, true);

        // The joins link page id to relation objA id, relation objB id to the content table id,
        // and content id to the parent table's host id; the relation is limited to book page to
        // the year type, and results come out sorted by date.
        final SelectBase.SelectQuery query = new SelectBase.SelectQuery();
        query.appendColumn(BookPageTable.INSTANCE)
                .join(BookPageTable.INSTANCE,
                        TableDefinition.ID_COLUMN,
                        OrmTable.INSTANCE,
                        OrmTable.objAId)
                .join(OrmTable.INSTANCE,
                        OrmTable.objBId,
                        table,
                        TableDefinition.ID_COLUMN)
                .join(table,
                        TableDefinition.ID_COLUMN,
                        yearInfo.parent.getTable(),
                        AddonObjectTable.HOST_ID)
                .whereEquals(OrmTable.INSTANCE,
                        OrmTable.objATypeColumn,
                        ObjectType.BOOK_PAGE.getCode())
                .whereEquals(OrmTable.INSTANCE,
                        OrmTable.objBTypeColumn,
                        yearType.getCode())
                .whereCompare(yearInfo.parent.getTable(),
                        dateColumn,
                        fromDate,
                        Operator.LARGER_OR_EQUAL)
                .whereCompare(yearInfo.parent.getTable(),
                        dateColumn,
                        toDate,
                        toDate.equals(fromDate) ? Operator.SMALLER_OR_EQUAL : Operator.SMALLER)
                .orderBy(yearInfo.parent.getTable(), dateColumn);
        final String sql = query.sql();
        return getDatabase().rawQuery(sql, (String[]) null);
    }

    @NonNull
    protected PageRowMapper createPageMapper() {
        // Each call builds a new mapper bound to the current book, and getQuery reuses this
        // method.
        return new PageRowMapper(getBook());
    }

    @Override
    @NonNull
    protected CursorReader.ListReader getQuery() {
        return createPageMapper();
    }

    private static class PageRowMapper extends PageMapper {

        private PageRowMapper(@NonNull final com.melvario.yomemory.common.book.context.BookContext database) {
            super(BookPageTable.INSTANCE, database);
        }

        @Override
        @NonNull
        protected BookPage create(@NonNull final BookPage page,
                @NonNull final Map columns,
                @NonNull final Cursor cursor) {
            return mapPage(page, columns, cursor);
        }

        @NonNull
        protected com.melvario.yomemory.v3.book.BookPage mapPage(@NonNull final BookPage parent,
                @NonNull Map<ColumnDef, Integer> columns, @NonNull Cursor cursor) {

            // Column indexes come from the map the base mapper supplies for this table.
            final String ownerType = cursor.getString(columns.get(BookPageTable.contentTypeColumn));
            final long ownerId = cursor.getLong(columns.get(BookPageTable.contentIdColumn));

            return new com.melvario.yomemory.v3.book.BookPage(parent,
                    loadContent(parent, ownerType, ownerId));
        }

        private MutableObject.MutableObjectHolder loadContent(@NonNull BookPage parent,
                String ownerType, long ownerId) {
            MutableObject.MutableObjectHolder content;
            // A book page type code, compared loosely, with id 1 is not looked up; instead a
            // DocumentBook is built from the page's book id, DEFAULT_ID, ZERO_ID and an empty
            // string.
            if (ObjectUtils.equalsLoosely((Object) ObjectType.BOOK_PAGE.getCode(), (Object) ownerType)
                    && 1L == ownerId) {
                content = new DocumentBook(parent.getBookId(),
                        Entity.DEFAULT_ID.longValue(), ObjectKey.ZERO_ID.longValue(),
                        "");

            } else {
                // Every other pair is loaded through findBook by type and id.
                content = db.findBook(ownerType, ownerId);
            }
            // Missing content is logged through LogUtil.wtf and thrown as an Error naming the page
            // and key, ending the mapping of the cursor.
            if (content == null) {
                final String message = "page content is missing: page=" + parent + ", content type="
                        + ownerType + ", content id=" + ownerId;
                LogUtil.wtf("PageTableManagerV3", message, null);
                throw new Error(message);
            }

            return content;
        }

    }
}
