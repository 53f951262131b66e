/*
 * Provides the database operations for book pages kept in a PageTable, where each row has a title,
 * a slash-separated path of ancestor ids and a show order among its siblings. Reads go through the
 * subclass's PageMapper, which builds a base BookPage per row and hands it to create for the
 * concrete type. Time-range lookups go through the subclass's queryCursor and can create a missing
 * page through insertPage. The tree edits reorder and moveToParent rewrite the path of the moved
 * page and, by a LIKE prefix match, of its descendants, so they rely on a child's path being its
 * parent's path plus "/" plus the parent id.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.MapEntry;
import org.melvario.model.MutableObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TypedItem;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableManager.Querier;
import org.melvario.db.TableManager.Updater;
import org.melvario.a.query.Alias;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.a.query.SelectStatement;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * define page table db operations,
 *
 * <code>Base Table - PageTable - BookPage</code>
 *
 * @param <T> target table type
 * @param <P> model type
 */
public abstract class PageTableManager<T extends PageTable, P extends BookPage>
        extends AbstractTableManager<T, P> {
    public PageTableManager(@NonNull T table) {
        super(table);
    }

    /**
     * find pages for specify day
     *
     * @param book      book
     * @param beginTime begin time of the day
     * @param endTime   end time of the day
     * @return result
     */
    public final List<P> findPagesInRange(@NonNull BookAccessor book, long beginTime, long endTime) {
        // Rows already stored for the range win. Only when none match is the page store asked for
        // a page covering beginTime..endTime; that page is inserted and returned as a one-item
        // list, and if insertPage fails the empty list is returned.
        final List<P> result = queryPagesInRange(book, beginTime, endTime);

        if (!result.isEmpty()) {
            return result;
        }

        final BookPage pageInfo = book.getPageStore().getPageByIds(beginTime, endTime);
        if (null != pageInfo) {
            final P bookPage = (P) pageInfo;
            // auto create page
            if (insertPage(bookPage)) {
                result.add(bookPage);
            }
        }
        return result;
    }

    /**
     * Selects MAX(show_order) over rows whose path equals the joined idList, so the result is the
     * highest sibling order under that path rather than a row count, with 0L passed as the default
     * value.
     */
    protected final int countByIds(@NonNull final long[] idList) {
        final SelectStatement select = new SelectStatement(table)
                .setTarget(new Alias("MAX(" + PageTable.showOrder.name + ")"));
        select.getWhere().addEquals(PageTable.path, BookHelper.joinLongs(idList));
        return getBook().queryValue(ColumnType.INT, select, 0L).intValue();
    }

    /**
     * save new page
     *
     * @param page page info
     * @return true if success, otherwise false
     */
    public abstract boolean insertPage(@NonNull P page);

    /**
     * query the pages by Time Period ie. beginTime and endTime
     *
     * @param book book
     * @param begin beginTime
     * @param end   endTime
     * @return query result cursor, call {@link Cursor#close()} after used
     */
    @Nullable
    protected abstract Cursor queryCursor(@NonNull BookAccessor book, long begin, long end);

    /**
     * Deletes only the row with the page's object id; rows whose path contains that id are left as
     * they are by this call.
     */
    public final boolean deletePage(@NonNull final P page) {
        return deleteObjectById(page.getObject().getId());
    }

    /**
     * Matches rows whose path column equals the empty string and returns a page only when exactly
     * one row matches; no match, several matches or a query error (which is logged) all give null.
     */
    @Nullable
    public final P findOne() {
        try {
            final List<P> result = new Querier().select(this, mapper(),
                    new Condition(PageTable.path, ""));
            if (!result.isEmpty() && result.size() <= 1) {
                return result.get(0);
            }
        } catch (Exception e) {
            LogUtil.warn("PageTableManager", "query page failed", e);
        }
        return null;
    }

    /**
     * Ordering by path and then show_order keeps siblings together in display order. A null or
     * empty keyword lists every page; otherwise titles are matched with LIKE '%keywords%', where %
     * and _ inside the keywords also act as wildcards. Errors are logged and give an empty list.
     */
    @NonNull
    public final List<P> search(@Nullable String keywords) {
        try {
            final TableSelect select = new TableSelect(table)
                    .orderBy(PageTable.path)
                    .orderBy(PageTable.showOrder);
            if (!ObjectUtils.isEmpty(keywords)) {
                select.whereCompare(PageTable.title, Operator.LIKE, "%" + keywords + "%");
            }
            return listByFilter(select);
        } catch (Exception e) {
            LogUtil.warn("PageTableManager", "query page failed", e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the pages whose path equals the joined idList, that is, the siblings under that
     * path, in show_order; reorder uses this to read the target's siblings. Errors are logged and
     * give an empty list.
     */
    @NonNull
    public final List<P> findByIds(long[] idList) {
        try {
            return listByFilter(new TableSelect(table)
                            .whereEquals(PageTable.path, BookHelper.joinLongs(idList))
                            .orderBy(PageTable.showOrder)
            );
        } catch (Exception e) {
            LogUtil.warn("PageTableManager", "query children failed", e);
        }
        return new ArrayList<>();
    }

    /**
     * Only the title column is written, and the in-memory node is changed only after the row
     * update reports success.
     */
    public final boolean rename(@NonNull BookPage bookNode, final String title) {
        final boolean operResult = new Updater().updateById(getBook(), getTable(),
                bookNode.getObject().getId(),
                MapEntry.of(PageTable.title, title)
        );
        if (operResult) {
            bookNode.setTitle(title);
            // After a successful rename the gid is reset to TypedItem.DEFAULT_ID as well as the title
            // being updated.
            bookNode.getObject().setGid(TypedItem.DEFAULT_ID);
        }
        return operResult;
    }

    /**
     * <p>
     * change node order,
     * <ul>
     *     <li>
     *         if page's path != target path, change path first, and then change order
     *     </li>
     *     <li>
     *         else only change order
     *     </li>
     * </ul>
     *
     * @param page   to change object
     * @param target show before the target
     */
    public final boolean reorder(
            @NonNull final P page,
            @NonNull final P target
    ) {
        // Both paths leave out the page's and the target's own ids, so equal strings mean the two
        // pages are siblings.
        final String pagePath = BookHelper.joinLongs(page.getPath());
        final String targetPath = BookHelper.joinLongs(target.getPath());

        // target must not be a descendant of page
        if (targetPath.length() > pagePath.length() && (targetPath + "/").startsWith(pagePath + "/" + page.getObject().getId() + "/")) {
            // Example: page path "1/2" with id 5 and target path "1/2/5/9" give "1/2/5/9/", which
            // starts with "1/2/5/", so placing the page before its own descendant is refused.
            throw new IllegalArgumentException("target node not allow child");
        }

        // The target's siblings are read before the transaction and before any path change, so
        // when the page comes from another path it is not in this list and gets added exactly
        // once, just before the target.
        final List<P> nodeList = findByIds(target.getPath());
        boolean operResult = false;
        final List<BookPage> nodeOrderAndUnSave = new LinkedList<>();
        final BookContext context = getBook();
        // All writes below share one transaction; an early return or the break in the order loop
        // leaves it unmarked, and the finally block ends it without marking it successful.
        context.startTransaction();
        try {
            // the path not change
            final boolean pathSame = pagePath.equals(targetPath);
            if (!pathSame) {
                operResult = new Updater().updateById(getBook(), getTable(),
                        page.getObject().getId(), MapEntry.of(PageTable.path, targetPath)
                );
                if (!operResult) {
                    return false;
                }
                // batch change page's children
                final String sqlStr = String.format("UPDATE %1$s SET %2$s=%3$s WHERE %2$s='%4$s' OR %2$s LIKE '%4$s/%%'",
                        table.tableName, PageTable.path.name,
                        "'" + targetPath + "' || " + "substr(" + PageTable.path.name + "," +
                                (pagePath.length() + 1) + ")", pagePath + "/" + page.getObject().getId()
                );
                // Moves every descendant: rows whose path is pagePath/id or starts with
                // pagePath/id/ get targetPath plus the part after pagePath. Example: pagePath
                // "1/2", id 5, targetPath "1/3": the child path "1/2/5/7" keeps substr from
                // position 4, "/5/7", and becomes "1/3/5/7".
                context.execSql(sqlStr);
            }
            // Builds the new sibling order with the page placed just before the target; when the
            // page already lived at this path, its old entry is skipped so it appears once.
            // Example: siblings A, P, B, T with target T and same path give A, B, P, T.
            for (P node : nodeList) {
                if (node.getObject().getId() == target.getObject().getId()) {
                    nodeOrderAndUnSave.add(page);
                }
                // ignore changed node
                if (pathSame && node.getObject().getId() == page.getObject().getId()) {
                    continue;
                }
                nodeOrderAndUnSave.add(node);
            }
            // One compiled UPDATE is reused for every node, with bindings cleared before each row.
            final SQLiteStatement statement = context.compileStatement(
                    String.format("UPDATE %1$s SET %2$s=? WHERE %3$s=?", table.tableName,
                            PageTable.showOrder.name, TableDefinition.ID_COLUMN.name));
            // Orders are renumbered 1..n in list order, and the first update that changes no row
            // sets operResult to false and stops the loop.
            int order = 0;
            for (BookPage orderNode : nodeOrderAndUnSave) {
                orderNode.setShowOrder(++order);
                statement.clearBindings();
                statement.bindLong(1, order);
                statement.bindLong(2, orderNode.getObject().getId());
                final int updateResult = statement.executeUpdateDelete();
                operResult = updateResult > 0;
                if (!operResult) {
                    break;
                }
            }
            // The transaction is marked successful only when the last write reported success. With
            // an empty sibling list, operResult keeps the path-update result, or false when the
            // paths were equal.
            if (operResult) {
                context.markTransactionSuccessful();
            }
            return operResult;
        } finally {
            context.endTransaction();
        }
    }

    /**
     * <p>
     *     become child node of target,
     *     target as parent with show order 1,
     *     and forbid target's child
     *
     * @param page   to change object
     * @param target target
     * @return return {@code true} if move success
     * @throws java.lang.IllegalArgumentException target is page's descendant
     */
    public final boolean moveToParent(@NonNull final P page, @NonNull final P target) {
        // Here both paths include the node's own id, so pagePath is the prefix shared by the
        // page's descendants and targetPath is the path that the target's children carry.
        final String pagePath = BookHelper.joinLongs(page.getPath()) + "/" + page.getObject().getId();
        final String targetPath = BookHelper.joinLongs(target.getPath()) + "/" + target.getObject().getId();

        // target must not be a descendant of page
        if (targetPath.length() > pagePath.length() && (targetPath + "/").startsWith(pagePath + "/")) {
            // Example: page "1/2/5" and a target with path "1/2/5/7" and id 9 give "1/2/5/7/9/",
            // which starts with "1/2/5/", so the move is refused.
            throw new IllegalArgumentException("target node not allow child");
        }

        // page becomes a child of target with show order 1. Other children of target keep their
        // orders, and page's own descendants follow it under the new path.
        final boolean operResult = new Updater().updateById(getBook(), getTable(), page.getObject().getId(),
                MapEntry.of(PageTable.path, targetPath),
                MapEntry.of(PageTable.showOrder, 1)
        );
        // Descendants are rewritten only after the page row update succeeds. Rows equal to
        // pagePath or under it get the page's new path plus the tail after pagePath. Example:
        // pagePath "1/2/5", targetPath "1/3/8": "1/2/5/7" keeps substr from position 6, "/7", and
        // becomes "1/3/8/5/7".
        if (operResult) {
            getBook().execSql(String.format("UPDATE %1$s SET %2$s=? || substr(%2$s,?) WHERE %2$s=? OR %2$s LIKE ?",
                    table.tableName, PageTable.path.name), new Object[]{targetPath + "/" + page.getObject().getId(),
                    pagePath.length() + 1, pagePath, pagePath + "/%"});
        }
        return operResult;
    }

    /**
     * query pages in the time period
     *
     * @param book      book
     * @param beginTime begin time
     * @param endTime   end time
     * @return list result or empty
     */
    @NonNull
    public final List<P> queryPagesInRange(@NonNull BookAccessor book, long beginTime, long endTime) {
        // The range check runs before the try, so an inverted range surfaces as
        // IllegalArgumentException and not as DatabaseException.
        if (beginTime > endTime) {
            throw new IllegalArgumentException(
                    "invalid time period, begin > end: " + beginTime + " > " + endTime
            );
        }
        Cursor dbCursor = null;
        try {
            dbCursor = queryCursor(book, beginTime, endTime);

            // A null cursor from the subclass means no data and gives an empty list rather than an
            // error.
            if (null == dbCursor) {
                return new ArrayList<>();
            }
            // The mapper is cleared first and then filled with every row of the cursor.
            return mapper().clearItems().fill(dbCursor).getResult();
        } catch (Exception e) {
            // Any failure while querying or mapping is logged and rethrown as DatabaseException
            // with both times in the message.
            final String message = String.format(
                    "query day page data failed, beginTime: %1$s, endTime: %2$s",
                    beginTime, endTime);
            LogUtil.warn("PageTableManager", message, e);
            throw new DatabaseException(message, e);
        } finally {
            // The cursor is closed here whether mapping succeeded or failed; the isClosed check
            // skips a cursor that is already closed.
            if (null != dbCursor && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * The reader returned is the subclass's mapper, the same one that queryPagesInRange fills.
     */
    @Override
    @NonNull
    protected ListReader getQuery() {
        return mapper();
    }

    @NonNull
    protected abstract PageMapper<T, P> mapper();

    /**
     * Corresponds to {@link #getQuery()}
     */
    public static abstract class PageMapper<T extends PageTable, P extends BookPage>
            extends ListReader<P> {
        /**
         * db is the context used to load page types for each row; book is that context's meta,
         * whose sequence goes into every BookPage built.
         */
        @NonNull
        protected final BookContext db;
        @NonNull
        protected final EncryptedBook book;

        protected PageMapper(@NonNull T model, @NonNull BookContext book) {
            super(model);
            db = book;
            this.book = book.getMeta();
        }

        @NonNull
        public EncryptedBook getBook() {
            return book;
        }

        @NonNull
        @Override
        public final P readItem(@NonNull Map<ColumnDef, Integer> map,
                              @NonNull Cursor cursor) {

            // Each row first becomes a base BookPage; the path column is parsed back from its
            // joined string into an id array.
            final long modifiedTime = cursor.getLong(map.get(PageTable.authorGid));
            final long id = cursor.getLong(map.get(PageTable.ID_COLUMN));
            final long gid = cursor.getLong(map.get(PageTable.objGid));
            final String title = cursor.getString(map.get(PageTable.title));
            final String pagePathParseString = cursor.getString(map.get(PageTable.path));
            final int showOrder = cursor.getInt(map.get(PageTable.showOrder));
            final long[] pagePath = BookHelper.parseLongs(pagePathParseString);

            final BookPage bookNode = new BookPage(
                    getBook().getSequence(), gid, id, title);
            bookNode.getObject().setModifiedTime(modifiedTime);
            bookNode.setPath(pagePath);
            bookNode.setShowOrder(showOrder);

            // Page types are loaded from the database for every row read, before the subclass
            // builds its own type.
            new BookPageHelper().loadPageTypes(db, bookNode);

            // create gets the same column map and cursor, so a subclass can read its extra columns
            // from the current row.
            return create(bookNode, map, cursor);
        }

        @NonNull
        protected abstract P create(@NonNull BookPage bookNode,
                                    @NonNull Map<ColumnDef, Integer> map,
                                    @NonNull Cursor cursor);
    }

    /**
     * Delegates to the MutableObject overload with the holder's object.
     */
    @Nullable
    public final DocumentBook findOwnerDocument(@NonNull final MutableObjectHolder pageHolder) {
        return findOwnerDocument(pageHolder.getObject());
    }

    /**
     * Looks up objects of type BOOK_DOCUMENT joined to this page through the object relation
     * table, mapped with a YmdMapper on the book's meta. No match gives null; several matches are
     * logged as an error and the first is returned.
     */
    @Nullable
    public final DocumentBook findOwnerDocument(@NonNull final MutableObject page) {
        final BookContext bookContext = getBook();
        final ObjectRelationTableManager relationManager = bookContext
                .getTable(ObjectRelationTableManager.class);
        final List<DocumentBook> docList = relationManager.selectJoinedObjects(
                page.getEntity(), page.getId(), ObjectType.BOOK_DOCUMENT, YmdObjTable.I,
                new YmdTableManager.YmdMapper(bookContext.getMeta())
        );
        if (CollectionUtils.isEmpty(docList)) {
            return null;
        }
        if (docList.size() > 1) {
            LogUtil.error("PageTableManager", "owner has more than one document: " + page, null);
        }
        return docList.get(0);
    }
}
