/*
 * Holds the data of the search home page: known books by sequence, search favorites keyed by
 * keyword, grouped recent searches, ability searches and object favorites. Each update first
 * compares the new contents with sameElements and returns early when they match, so change flags
 * are raised only on real differences. Favorite, recent search and object favorite updates raise
 * FAV_CHANGED, ability updates raise HOT_CHANGED, and book merges raise no flag.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.jump.MultiIconData;
import com.melvario.yomemory.common.database.SearchFavoriteTable;
import com.melvario.yomemory.common.database.SearchHistoryTable;
import com.melvario.yomemory.common.favorite.FavoriteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

/**
 * 查询缓存区
 *
 */
public class SearchCache extends PageBase {

    @NonNull
    private Map<Long, EncryptedBook>                validBook;
    /**
     * Keyed by keyword, so of two favorites with the same keyword the later one in an update wins.
     */
    private HashMap<String, SearchFavoriteTable.SearchFavorite> searchFavorite;
    @NonNull
    private List<SearchHistoryGroup>                recentSearch;
    @NonNull
    private List<MultiIconData<String>>             abilitySearch;
    @NonNull
    private List<FavoriteItem>                      objectFavorite;

    /**
     * Bit flags passed to markChanged so listeners can tell which section changed.
     */
    static final int HOT_CHANGED = 2;

    static final int FAV_CHANGED = 4;

    public SearchCache() {
        super(false);
        this.validBook = new HashMap<>();
        this.searchFavorite = new HashMap<>();
        this.recentSearch = new ArrayList<>();
        this.objectFavorite = new ArrayList<>();
        this.abilitySearch = new ArrayList<>();
    }

    @NonNull
    public List<SearchHistoryGroup> getRecentSearch() {
        return recentSearch;
    }

    @NonNull
    public Map<Long, EncryptedBook> getValidBooks() {
        return validBook;
    }

    /**
     * do refresh
     *
     * @return has updated.
     */
    public boolean mergeValidBooks(@NonNull final List<EncryptedBook> books) {
        if (CollectionUtils.sameElements(validBook.values(), books)) {
            return false;
        }
        for (final EncryptedBook book : books) {
            if (validBook.containsKey(book.getSequence())) {
                continue;
            }
            validBook.put(book.getSequence(), book);
        }

        return true;
    }

    public boolean hasSearchFavorite(String keyword) {
        // An empty keyword is never reported as a favorite.
        if (ObjectUtils.isEmpty(keyword)) {
            return false;
        }
        return searchFavorite.containsKey(keyword);
    }

    public Map<String, SearchFavoriteTable.SearchFavorite> getSearchFavorites() {
        return searchFavorite;
    }

    public void updateSearchFavorites(@NonNull List<SearchFavoriteTable.SearchFavorite> s) {
        if (CollectionUtils.sameElements(searchFavorite.values(), s)) {
            return;
        }
        markChanged(FAV_CHANGED);
        // The favorite map is rebuilt from the list rather than merged, so keywords missing from
        // the list are dropped.
        searchFavorite.clear();

        for (SearchFavoriteTable.SearchFavorite item : s) {
            searchFavorite.put(item.getKeyWord(), item);
        }

    }

    public void updateRecentSearch(@NonNull List<SearchHistoryTable.SearchHistoryRecord> r) {

        // Groups are built from the current valid books and favorites, so calling mergeValidBooks
        // and updateSearchFavorites first lets the groups reflect them; a change raises
        // FAV_CHANGED, not a separate flag.
        List<SearchHistoryGroup> newSearch = SearchHelper
                .buildSearchGroups(getValidBooks(), r, searchFavorite);
        if (CollectionUtils.sameElements(recentSearch, newSearch)) {
            return;
        }
        markChanged(FAV_CHANGED);
        recentSearch.clear();
        recentSearch.addAll(newSearch);

    }

    @NonNull
    public List<MultiIconData<String>> getAbilitySearch() {
        return abilitySearch;
    }

    void updateAbilitySearch(@NonNull final List<MultiIconData<String>> abilitySearch) {
        if (CollectionUtils.sameElements(this.abilitySearch, abilitySearch)) {
            return;
        }
        markChanged(HOT_CHANGED);
        // Unlike the other updates, this keeps the caller's list itself rather than copying into
        // the existing one, so later changes to that list show here.
        this.abilitySearch = abilitySearch;
    }

    @NonNull
    public List<FavoriteItem> getObjectFavorites() {
        return objectFavorite;
    }

    void updateObjectFavorites(@NonNull final List<FavoriteItem> objectFavorite) {
        if (CollectionUtils.sameElements(this.objectFavorite, objectFavorite)) {
            return;
        }
        markChanged(FAV_CHANGED);
        // Copied into the existing list, so references handed out by getObjectFavorites see the
        // new contents.
        this.objectFavorite.clear();
        this.objectFavorite.addAll(objectFavorite);
    }
}
