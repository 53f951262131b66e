/*
 * Turns a search history group into a favorite entry. Its keyword serves as both the key and the
 * title, its latest time as the entry time, and a fixed search drawable as the icon. The overview
 * message reports the number of records and the sum of their result counts.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.search.SearchBookRecord;
import com.melvario.yomemory.common.search.SearchHistoryGroup;

import java.util.Map;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;

public class FavoriteSearchItem extends FavoriteEntry<String, SearchHistoryGroup> {
    private FavoriteSearchItem(@NonNull String key, @NonNull SearchHistoryGroup book
            , long time, @NonNull Message2 titleMessage, @Nullable Message2 overviewMessage, @Nullable DrawableDescriptor icon) {
        super(key, book, time, titleMessage, overviewMessage, icon);
    }

    public static FavoriteSearchItem fromSearch(@NonNull SearchHistoryGroup book) {
        // Two groups with the same keyword produce the same key.
        String key = book.getCriteria().getKeyword();
        Message2 titleMessage = Message2.of(book.getCriteria().getKeyword());
        Message2 overviewMessage = buildOverview(book);
        DrawableDescriptor icon = DrawableDescriptor.fromResource(R.drawable.ic_search_grey600_24dp);
        return new FavoriteSearchItem(key, book, book.getLatestTime(), titleMessage, overviewMessage, icon);
    }

    /**
     * Sums every record's result count and passes the record count and that sum as the message
     * arguments. For two records with 3 and 4 results, the arguments are 2 and 7. An empty group
     * gives 0 and 0.
     */
    public static Message2 buildOverview(@NonNull SearchHistoryGroup g) {
        Map<Long, SearchBookRecord> records = g.getRecords();

        int count = 0;
        for (Map.Entry<Long, SearchBookRecord> entry : records.entrySet()) {
            count += entry.getValue().getResultCount();
        }

        return Message2.ofResIdWithArgs(R.string.client_search_result_overview, records.size(), count);
    }
}
