/*
 * Stores favorited search keywords in search_favorite through BaseRecordDao. buildValues puts the
 * keyword into the row, and SearchFavoriteRowMapper reads keyword and record time back. search,
 * isFavorite and removeFavorite all match on key_word: search by substring, the other two exactly.
 */
package com.melvario.yomemory.common.database;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.db.DatabaseException;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * db访问 for {@link SearchFavoriteTable}
 *
 */
public class SearchFavoriteDao extends BaseRecordDao<SearchFavoriteTable, SearchFavoriteTable.SearchFavorite> {
    public SearchFavoriteDao() {
        super(SearchFavoriteTable.INSTANCE);
    }

    @Override
    protected DatabaseException buildValues(@NonNull final SearchFavoriteTable.SearchFavorite search,
                                            @NonNull final Map<ColumnDef, Object> values) {
        // An empty keyword is logged and its DatabaseException is thrown, so it propagates out of
        // insert and insertAll to their caller; a non-empty keyword fills the value and returns
        // null.
        final String keyWord = search.getKeyWord();
        if (ObjectUtils.isEmpty(keyWord)) {
            final DatabaseException exception = new DatabaseException("add search favorite failed: search keyword is empty", new IllegalArgumentException("add search favorite failed: search keyword is empty"));
            LogUtil.error("SearchFavoriteTableManager", "add search favorite failed: search keyword is empty", exception);
            throw exception;
        }
        values.put(SearchFavoriteTable.KEY_WORD, keyWord);
        return null;
    }

    @NonNull
    @Override
    protected ListReader<SearchFavoriteTable.SearchFavorite> newCursorMapper() {
        return new SearchFavoriteRowMapper();
    }

    /* == table operation == */

    public boolean removeFavorite(final @NonNull String keyWord) {
        // Deletes every row whose keyword equals the argument and returns true for any result of
        // zero or more.
        return new Deleter().delete(getDatabase(), getTable(),
                new Condition(SearchFavoriteTable.KEY_WORD, keyWord)) >= 0;
    }

    public boolean isFavorite(final @NonNull String keyWord) {
        return this.getExists().hasRowWith(SearchFavoriteTable.KEY_WORD, keyWord);
    }

    @NonNull
    public List<SearchFavoriteTable.SearchFavorite> search(String keyWord) {
        // An empty keyword returns a new empty list without querying; otherwise the pattern would
        // be "%%", which matches every non-null keyword.
        if (ObjectUtils.isEmpty(keyWord)) {
            return new ArrayList<>();
        }
        // Wraps the keyword in % on both sides, so "park" becomes "%park%" and matches a stored
        // "city park walk".
        return this.query(
                new Condition(SearchFavoriteTable.KEY_WORD, Operator.LIKE, "%" + keyWord + "%"));
    }


    /**
     * Reads keyword and record time by their column indexes and builds each SearchFavorite through
     * create, keeping the stored time.
     */
    public class SearchFavoriteRowMapper extends ListReader {

        @Override
        protected Object readItem(final @NonNull Map map, final @NonNull Cursor cursor) {
            return this.mapRow(map, cursor);
        }

        protected SearchFavoriteRowMapper() {
            super(SearchFavoriteTable.INSTANCE);
        }

        protected SearchFavoriteTable.SearchFavorite mapRow(
                final @NonNull Map<ColumnDef, Integer> fields, final @NonNull Cursor cursor) {
            final String keyWord = cursor.getString(fields.get(SearchFavoriteTable.KEY_WORD));
            final long recordTime = cursor.getLong(fields.get(SearchFavoriteTable.RECORD_TIME));
            return SearchFavoriteTable.SearchFavorite.create(keyWord, recordTime);
        }
    }
}
