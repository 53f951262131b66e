/*
 * Defines search_favorite, a record table with a single key_word column added after the inherited
 * record_time. SearchFavorite is the record holding one keyword and its time.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.g.time.TimeUtil;

/**
 * 表"search_favorite"记录搜索收藏
 *
 */
public class SearchFavoriteTable extends RecordTable {
    public static final ColumnDef KEY_WORD = new ColumnDef("key_word",
            ColumnType.STRING);

    /**
     * Placed after KEY_WORD because the constructor adds that column.
     */
    public static final SearchFavoriteTable INSTANCE = new SearchFavoriteTable();

    private SearchFavoriteTable() {
        super("search_favorite");
        addColumn(KEY_WORD);
    }

    public static class SearchFavorite extends TimedRecord {
        @NonNull
        private final String keyWord;

        private SearchFavorite(final @NonNull String keyWord, final long time) {
            super(time);
            this.keyWord = keyWord;
        }

        /**
         * Stamps the current time, though BaseRecordDao.insert overwrites it through updateTime
         * before storing; the row mapper uses the two-argument form to keep the stored time.
         */
        public static SearchFavorite create(final @NonNull String keyWord) {
            return create(keyWord, TimeUtil.now());
        }

        public static SearchFavorite create(final @NonNull String keyWord, final long time) {
            return new SearchFavorite(keyWord, time);
        }

        @NonNull
        public String getKeyWord() {
            return this.keyWord;
        }
    }
}
