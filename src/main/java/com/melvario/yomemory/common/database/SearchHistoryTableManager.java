/*
 * Stores the keyword searches a user has run in the search history table and reads them back.
 * Records are turned into column values by buildValues. Rows come back as records through the
 * inner cursor reader, which newCursorMapper hands to the inherited query paths. The searches here
 * filter on keyword or book, or they join against the search favorite table by keyword. That join
 * is used both to spare favorited keywords when old rows are pruned and to list only the favorited
 * ones.
 */
package com.melvario.yomemory.common.database;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.database.SearchHistoryTable.SearchHistoryRecord;
import com.melvario.yomemory.common.search.SearchCriteria;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.SqlUtils;
import org.melvario.db.SqliteHelper;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.ExistsQuery;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.a.query.WhereClause;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchHistoryTableManager
        extends BaseRecordDao<SearchHistoryTable, SearchHistoryRecord> {

    public SearchHistoryTableManager() {
        super(SearchHistoryTable.INSTANCE);
    }

    /**
     * Fills the insert map with keyword, target book and result count, and returns null in every
     * case. An empty keyword only leads to a log entry carrying a DatabaseException made for that
     * entry. The values are still put and the record time is not set here.
     */
    @Override
    protected DatabaseException buildValues(
            @NonNull SearchHistoryRecord record, @NonNull Map<ColumnDef, Object> values) {
        String keyWord = record.getKeyWord();
        if (ObjectUtils.isEmpty(keyWord)) {
            LogUtil.error("SearchHistoryTableManager",
                          "add search record failed: search keyword is empty",
                          new DatabaseException(
                                  "add search record failed: search keyword is empty",
                                  new IllegalArgumentException(
                                          "add search record failed: " +
                                          "search keyword is empty")));
        }
        values.put(SearchHistoryTable.KEY_WORD, keyWord);
        values.put(SearchHistoryTable.TARGET_BOOK, record.getTargetBook());
        values.put(SearchHistoryTable.RESULT_COUNT, record.resultCount);
        return null;
    }

    /**
     * Inner, non-static reader, so it is bound to this manager; readItem only forwards the untyped
     * field map to the typed readRecord.
     */
    public class SearchHistoryCursorReader extends CursorReader.ListReader {

        @Override
        protected Object readItem(@NonNull Map fieldMappers, @NonNull Cursor cursor) {
            return readRecord(fieldMappers, cursor);
        }

        protected SearchHistoryCursorReader() {
            super(SearchHistoryTable.INSTANCE);
        }

        /**
         * Each of the four columns must be present in the field map: a missing key unboxes a null
         * Integer and throws before any value is read.
         */
        protected SearchHistoryRecord readRecord(
                @NonNull Map<ColumnDef, Integer> fields,
                @NonNull Cursor cursor) {
            String searchWord = cursor.getString(fields.get(SearchHistoryTable.KEY_WORD));
            long bookGid = cursor.getLong(fields.get(SearchHistoryTable.TARGET_BOOK));
            int count = cursor.getInt(fields.get(SearchHistoryTable.RESULT_COUNT));
            long time = cursor.getLong(fields.get(SearchHistoryTable.RECORD_TIME));

            return SearchHistoryRecord.create(searchWord, bookGid, count, time);
        }

    }

    @NonNull
    @Override
    protected CursorReader.ListReader<SearchHistoryRecord> newCursorMapper() {
        return new SearchHistoryCursorReader();
    }

    /**
     * Removes records up to the given time whose keyword is not a search favorite.
     */
    @Override
    public int deleteBefore(long timeBefore) {
        SqliteHelper db = getDatabase();
        String sql = new WhereClause(table)
                .addCondition(
                        RecordTable.RECORD_TIME, Operator.SMALLER_OR_EQUAL, timeBefore)
                .setExtraCondition(
                        new ExistsQuery(SearchFavoriteTable.INSTANCE)
                                .setPositive(false)
                                .addJoin(SearchFavoriteTable.INSTANCE,
                                         SearchFavoriteTable.KEY_WORD,
                                         SearchHistoryTable.INSTANCE,
                                         SearchHistoryTable.KEY_WORD)
                )
                .toSql(db, false);
        // No selection arguments are passed, so the rendered clause must already carry its values;
        // the table name is resolved against this database instead of being used directly.
        return db.delete(SqlUtils.resolveTableName(db, table), sql, null);
    }

    @NonNull
    public List<SearchHistoryRecord> findByKeyword(@NonNull String keyWord) {
        // An empty keyword returns a fresh empty list and no query runs.
        if (ObjectUtils.isEmpty(keyWord)) {
            return new ArrayList<>();
        }
        // Substring match: the keyword "cat" matches a stored "concatenate". Any % or _ in the
        // keyword keeps its LIKE wildcard meaning.
        return query(new Condition[]{new Condition(SearchHistoryTable.KEY_WORD,
                                                   Operator.LIKE,
                                                   '%' + keyWord + '%')});
    }

    /**
     * History records whose keyword is also a search favorite, ordered by record time.
     */
    public List<SearchHistoryRecord> findFavorited() {
        SelectBase.TableSelect select = new SelectBase.TableSelect(SearchHistoryTable.INSTANCE)
                .where(new ExistsQuery(SearchFavoriteTable.INSTANCE)
                               .addJoin(SearchFavoriteTable.INSTANCE,
                                        SearchFavoriteTable.KEY_WORD,
                                        SearchHistoryTable.INSTANCE,
                                        SearchHistoryTable.KEY_WORD))
                .orderBy(SearchHistoryTable.RECORD_TIME);
        // Runs the joined select with the same reader that query() uses, so the rows map to
        // records in the same way.
        return new TableManager.Querier().select(getDatabase(), select, newCursorMapper());
    }

    /**
     * Expands one search result into its history records and stores them in one insertAll call,
     * whose return value is passed on.
     */
    public long insert(SearchCriteria result) {
        return insertAll(SearchHistoryRecord.fromSearchResults(result));
    }

    /**
     * Deletes the records of the given book.
     */
    public boolean hasBook(@NonNull Book book) {
        // The result is true whenever the Deleter's count is zero or more, so it also returns true
        // when the book had no rows.
        return new TableManager.Deleter().delete(
                getDatabase(), getTable(), new Condition(SearchHistoryTable.TARGET_BOOK, book)) >= 0;
    }

}
