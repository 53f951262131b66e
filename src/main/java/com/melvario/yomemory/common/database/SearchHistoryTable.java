/*
 * Defines search_history, where each row records a search keyword for one target book with a
 * result count, and a unique key spans keyword and book. SearchHistoryRecord is the in-memory row,
 * and fromSearchResults expands one SearchCriteria into one record per book in its book filter,
 * each with result count zero. Records compare equal by book, count and keyword, and their time is
 * ignored.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.search.SearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

/**
 * 表"search_history"记录搜索历史
 *
 */
public class SearchHistoryTable extends RecordTable {
    public static final ColumnDef KEY_WORD = new ColumnDef("key_word",
            ColumnType.STRING);

    public static final ColumnDef TARGET_BOOK = new ColumnDef("target_book",
            ColumnType.ID);

    public static final ColumnDef RESULT_COUNT = new ColumnDef("result_count",
            ColumnType.INT, false, "0", null);

    /**
     * Package-private, so only code in this package reaches the definition.
     */
    static final SearchHistoryTable INSTANCE = new SearchHistoryTable();

    private SearchHistoryTable() {
        super("search_history");
        addColumn(KEY_WORD);
        addColumn(TARGET_BOOK);
        addColumn(RESULT_COUNT);
        // Keyword and book together are unique, so repeating the same keyword in the same book
        // maps to one row.
        addUniqueKey(KEY_WORD, TARGET_BOOK);
    }

    public static class SearchHistoryRecord extends TimedRecord {

        @NonNull
        private final String keyWord;

        final long targetBook;

        final int resultCount;

        protected SearchHistoryRecord(@NonNull final String keyWord, final long targetBook,
                                      final int resultCount, final long time) {
            super(time);
            this.keyWord = keyWord;
            this.targetBook = targetBook;
            this.resultCount = resultCount;
        }

        /**
         * Returns an immutable empty list for an empty keyword; otherwise it returns one record
         * per book id in the filter, each stamped now with result count 0. For keyword "lake" and
         * books 7 and 9 it yields ("lake", 7, 0) and ("lake", 9, 0), in the iteration order of
         * getBooksById's key set.
         */
        public static List<SearchHistoryRecord> fromSearchResults(
                final @NonNull SearchCriteria criteria) {
            final String criteriaKeyWord = criteria.getKeyword();
            if (ObjectUtils.isEmpty(criteriaKeyWord)) {
                return Collections.emptyList();
            }
            // The key set is copied into a list so the loop can walk it by index.
            final List<Long> bookIds = new ArrayList<>(criteria.getBookFilter().getBooksById().keySet());
            final List<SearchHistoryRecord> list = new ArrayList<>(bookIds.size());
            for (int i = 0, sz = bookIds.size(); i < sz; i++) {
                list.add(create(criteriaKeyWord, bookIds.get(i), 0));
            }
            return list;
        }

        public static SearchHistoryRecord create(@NonNull final String keyWord, final long targetBook, final int resultCount) {
            return create(keyWord, targetBook, resultCount, TimeUtil.now());
        }

        public static SearchHistoryRecord create(final String keyWord, final long targetBook, final int resultCount, final long time) {
            return new SearchHistoryRecord(keyWord, targetBook, resultCount, time);
        }

        /**
         * Time is not compared, so records from the same search made at different moments are
         * equal; hashCode below uses the same three fields.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (null == o || this.getClass() != o.getClass()) {
                return false;
            }

            final SearchHistoryRecord that = (SearchHistoryRecord) o;

            if (this.targetBook != that.targetBook) {
                return false;
            }
            //noinspection RedundantIfStatement
            if (this.resultCount != that.resultCount) {
                return false;
            }
            return this.keyWord.equals(that.keyWord);
        }

        @Override
        public int hashCode() {
            // Combines book, count and keyword with the multiply-by-31 scheme, in step with
            // equals; e.g. book 1 and count 0 give 31 * (31 * 1 + 0) = 961 before the keyword's
            // hash is added.
            int result = (int) (this.targetBook ^ (this.targetBook >>> 32));
            result = 31 * result + this.resultCount;
            result = 31 * result + this.keyWord.hashCode();
            return result;
        }

        @NonNull
        public String getKeyWord() {
            return this.keyWord;
        }

        public long getTargetBook() {
            return this.targetBook;
        }

        public int getResultCount() {
            return this.resultCount;
        }
    }

}
