/*
 * Static helpers for the search screens. buildSearchGroups merges raw history records with the
 * live book map into one group per keyword, skipping books no longer in the map, and orders the
 * groups with favorites first and newer searches next. openSearchResult writes the criteria to
 * search history, then opens the result page. updateFavorite announces a favorite change on the
 * event bus, then writes it to the favorite table.
 */
package com.melvario.yomemory.common.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.SearchFavoriteDao;
import com.melvario.yomemory.common.database.SearchFavoriteTable.SearchFavorite;
import com.melvario.yomemory.common.database.SearchHistoryTable.SearchHistoryRecord;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;
import com.melvario.yomemory.common.favorite.FavoriteChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.melvario.util.ObjectUtils;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.ActivityResultCallback;

public class SearchHelper {

    public static List<SearchHistoryGroup> buildSearchGroups(
            @NonNull Map<Long, EncryptedBook> bookMap,
            @NonNull List<SearchHistoryRecord> historyRecords,
            @NonNull final Map<String, SearchFavorite> favoriteMap) {
        // Both maps are keyed by keyword. The criteria stored in criteriaMap is the same object
        // its group holds, so selecting more book ids below also widens that group's criteria.
        Map<String, SearchHistoryGroup> searchGroups = new HashMap<>();
        Map<String, SearchCriteria> criteriaMap = new HashMap<>();
        for (SearchHistoryRecord historyRecord : historyRecords) {
            String keyword = historyRecord.getKeyWord();
            long bookSeq = historyRecord.getTargetBook();
            EncryptedBook book = bookMap.get(bookSeq);
            if (book == null) continue; // ignore deleted book
            SearchCriteria criteria = criteriaMap.get(keyword);
            if (criteria == null) {
                criteria = new SearchCriteria(keyword, bookSeq);
                criteriaMap.put(keyword, criteria);
            } else {
                criteria.getBookFilter().selectIds(bookSeq);
            }
            SearchHistoryGroup group = searchGroups.get(keyword);
            if (group == null) {
                // Only the first record of a keyword builds the group; later ones go through
                // addRecord. A second record for the same book replaces the first in the group's
                // map.
                group = new SearchHistoryGroup(criteria, bookMap, historyRecord);
                searchGroups.put(keyword, group);
            } else {
                group.addRecord(book, historyRecord);
            }
        }
        List<SearchHistoryGroup> groups = new ArrayList<>(searchGroups.values());
        // A favorite keyword ranks before a non-favorite one; otherwise the larger latestTime
        // comes first. For example, unfavorited groups with times 200 and 100 give diff 100, so
        // compare returns -1 and the 200 group sorts ahead.
        Collections.sort(groups, new Comparator<SearchHistoryGroup>() {
            @Override
            public int compare(SearchHistoryGroup g0, SearchHistoryGroup g1) {
                boolean g0fav = favoriteMap.containsKey(g0.getCriteria().getKeyword());
                boolean g1fav = favoriteMap.containsKey(g1.getCriteria().getKeyword());
                if (g0fav && !g1fav) {
                    return -1;
                } else if (!g0fav && g1fav) {
                    return 1;
                }
                long g0time = g0.getLatestTime(), g1time = g1.getLatestTime();
                long diff = g0time - g1time;
                if (diff > 0L) {
                    return -1;
                }
                if (diff == 0L) {
                    return 0;
                }
                return 1;
            }
        });
        return groups;
    }

    public static void openSearchResult(@NonNull FragmentController controller,
                                        @NonNull SearchCriteria criteria,
                                        @Nullable String requestKey,
                                        @Nullable ActivityResultCallback callback) {
        AuthorDatabaseManager.getInstance().getTable(SearchHistoryTableManager.class)
                .insert(criteria);
        Bundle args = new Bundle();
        args.putString("keyword", criteria.getKeyword());
        // The selected book ids become one comma-separated string; for example, ids 3 and 7 give
        // "3,7". The page receives only these plain strings, not the criteria object.
        String bookFilter = ObjectUtils.Joiner.join(",", criteria.getBookFilter().getSelectedIds());
        args.putString("books", bookFilter);
        // A null or empty requestKey passes request code 0 and never calls createRequestCode, so
        // the callback is not used. Otherwise the controller creates a code tied to the key and
        // callback.
        FragmentFactory.startPageWithAction(controller, "client_search_result", args,
                Intent.ACTION_VIEW, ObjectUtils.isEmpty(requestKey) ? 0 :
                        controller.createRequestCode(requestKey, callback));
    }

    /**
     * Both branches post a sticky event tagged "client_search" before touching the database. The
     * returned boolean reflects only the database call: a non-negative insert result when adding,
     * or the DAO's answer when removing.
     */
    public static boolean updateFavorite(@NonNull final String keyword, final boolean isFavorite) {
        SearchFavoriteDao dao = AuthorDatabaseManager.getInstance()
                .getTable(SearchFavoriteDao.class);
        if (isFavorite) {
            SearchFavorite favorite = SearchFavorite.create(keyword);
            EventBus.getDefault().postSticky(new FavoriteChange.Added<>(keyword, favorite),
                    "client_search");
            return dao.insert(favorite) >= 0;
        } else {
            SearchFavorite favorite = SearchFavorite.create(keyword);
            EventBus.getDefault().postSticky(new FavoriteChange.Removed<>(keyword, favorite),
                    "client_search");
            return dao.removeFavorite(keyword);
        }
    }
}
