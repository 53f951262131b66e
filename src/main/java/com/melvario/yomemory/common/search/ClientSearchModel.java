/*
 * Holds the state shared by search pages: the SearchCriteria with keyword and book filter, and the
 * favorite keywords. Favorites are kept in a map keyed by keyword, so each keyword appears at most
 * once. Edits to favorites mark the FAVORITE_CHANGED flag through the PageBase change tracking
 * that views read. Subclasses such as ClientSearchResultModel add results on top.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.database.SearchFavoriteTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

/**
 * 客户端搜索页面对应的模型类。
 *
 * @see com.melvario.yomemory.common.search.ClientSearchListPage
 * @see com.melvario.yomemory.common.search.ClientSearchListView
 */
public class ClientSearchModel extends PageBase {

    /**
     * 收藏夹发生改变。
     */
    public static final int FAVORITE_CHANGED = 1 << 17;

    /**
     * 搜索条件
     */
    @NonNull
    final SearchCriteria searchOption = new SearchCriteria();

    /**
     * 关键词收藏
     */
    private HashMap<String, SearchFavoriteTable.SearchFavorite> searchFavorite = new HashMap<>();

    /**
     * new model.
     *
     * @param params page parameters
     */
    public ClientSearchModel(@Nullable Uri params) {
        super(params);
    }

    @NonNull
    public SearchCriteria getSearchOption() {
        return searchOption;
    }

    public Map<String, SearchFavoriteTable.SearchFavorite> getFavorites() {
        return searchFavorite;
    }

    /**
     * Empty or null keywords never count as favorites.
     */
    public boolean isFavorite(String keyWord) {
        if (ObjectUtils.isEmpty(keyWord)) {
            return false;
        }
        return searchFavorite.containsKey(keyWord);
    }

    /**
     * 添加/删除收藏夹关键词
     *
     * @param keyWord 关键词
     * @param select  是否为收藏夹关键词
     * @return 是否为收藏夹关键词
     */
    public boolean setFavorite(@NonNull String keyWord, boolean select) {
        // Empty keywords are rejected before anything is marked changed.
        if (ObjectUtils.isEmpty(keyWord)) {
            return false;
        }
        // Marked changed even when the keyword was already in the requested state.
        markChanged(FAVORITE_CHANGED);
        if (select) {
            SearchFavoriteTable.SearchFavorite favoriteItem = searchFavorite.get(keyWord);
            // An existing favorite is kept as is rather than recreated.
            if (null == favoriteItem) {
                favoriteItem = SearchFavoriteTable.SearchFavorite.create(keyWord);
                searchFavorite.put(keyWord, favoriteItem);
            }
        } else {
            searchFavorite.remove(keyWord);
        }
        return select;
    }

    public void setFavorites(@NonNull List<SearchFavoriteTable.SearchFavorite> favorites) {
        // A list with the same elements as the current favorites is ignored, so no change is
        // marked.
        if (CollectionUtils.sameElements(searchFavorite.values(), favorites)) {
            return;
        }
        markChanged(FAVORITE_CHANGED);
        searchFavorite.clear();
        // Entries are keyed by keyword, so if two favorites share a keyword the later one wins.
        for (SearchFavoriteTable.SearchFavorite favorite : favorites) {
            searchFavorite.put(favorite.getKeyWord(), favorite);
        }
    }

}
