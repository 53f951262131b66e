/*
 * Collects the search history for one keyword as at most one book record per book sequence, and
 * tracks the newest record time among them. The criteria is held by reference, so later changes a
 * caller makes to its book filter show in the group. Equality covers both the criteria and the
 * record map.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.database.SearchHistoryTable.SearchHistoryRecord;

import java.util.HashMap;
import java.util.Map;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class SearchHistoryGroup {

    @NonNull
    private final SearchCriteria criteria;

    @NonNull
    private final Map<Long, SearchBookRecord> records;

    /** latest search record time of all records */
    private long latestTime = 0L;

    /**
     * Each record must carry the criteria keyword, or an IllegalArgumentException is thrown, even
     * for a record whose book is then skipped as deleted. If no record survives, latestTime stays
     * 0, which sorts behind positive times in SearchHelper.
     */
    public SearchHistoryGroup(@NonNull SearchCriteria criteria,
                              @NonNull Map<Long, EncryptedBook> bookMap,
                              SearchHistoryRecord... records) {
        this.criteria = criteria;
        this.records = new HashMap<>();
        if (!CollectionUtils.isEmpty(records)) {
            for (SearchHistoryRecord record : records) {
                if (!ObjectUtils.equalsStrings(criteria.getKeyword(), record.getKeyWord())) {
                    throw new IllegalArgumentException(
                            "search keyword between option & record not equals");
                }
                EncryptedBook book = bookMap.get(record.getTargetBook());
                if (book == null) continue;// ignore deleted book
                this.records.put(record.getTargetBook(), new SearchBookRecord(book, record));
                this.latestTime = Math.max(this.latestTime, record.getTime());
            }
        }
    }

    @Override
    public boolean equals(Object o1) {
        if (this == o1) return true;
        if (o1 == null || getClass() != o1.getClass()) return false;

        SearchHistoryGroup that = (SearchHistoryGroup) o1;

        if (!criteria.equals(that.criteria)) return false;
        return records.equals(that.records);

    }

    @Override
    public int hashCode() {
        int result = criteria.hashCode();
        result = 31 * result + records.hashCode();
        return result;
    }

    @NonNull
    public SearchCriteria getCriteria() {
        return criteria;
    }

    @NonNull
    public Map<Long, SearchBookRecord> getRecords() {
        return records;
    }

    /**
     * Unlike the constructor, this neither checks the keyword nor looks up the book, so the caller
     * must supply both correctly. A repeated book sequence replaces its old entry, while
     * latestTime keeps the maximum.
     */
    public void addRecord(@NonNull EncryptedBook book, @NonNull SearchHistoryRecord record) {
        this.latestTime = Math.max(this.latestTime, record.getTime());
        this.records.put(record.getTargetBook(), new SearchBookRecord(book, record));
    }

    public long getLatestTime() {
        return latestTime;
    }
}
