/*
 * Extends the search model with the results of one search. The constructor reads the keyword and
 * book ids from the page Uri and marks the model NEED_LOAD, or INVALID when either is missing.
 * Results arrive per book through addResults into a map keyed by book and result type, and each
 * object is also registered in the TagCache under its URL. getObjects and getPhotos split the
 * results by object class on first use and cache the split. clearResult and addResults discard
 * that cache.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.TableCallbacks;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * 搜索页面模型类，里面会包含搜索的结果。
 *
 * @see com.melvario.yomemory.common.search.ClientSearchListPage
 */
public class ClientSearchResultModel extends ClientSearchModel {

    /**
     * 查询参数，搜索关键词
     */
    public static final String KEYWORD_PARAM = "keyword";

    /**
     * 查询参数，加密账本列表
     */
    public static final String BOOKS_PARAM = "books";

    /**
     * 搜索结果中的 {@link DynamicObject} 对象
     */
    private Map<EncryptedBook, List<DynamicObject>> objects = null;

    /**
     * 搜索结果中的 {@link PhotoBookItem} 照片
     */
    private Map<EncryptedBook, List<PhotoBookItem>> photos = null;

    /**
     * 搜索结果列表
     */
    @NonNull
    private DoubleKeyMap<EncryptedBook, String, List<SearchResultItem>> result
            = new DoubleKeyMap<>();

    /**
     * Shared cache where every result object is put under its object URL as results are added.
     */
    private TagCache objectCache;

    /**
     * new model.
     *
     * @param params page parameters
     */
    public ClientSearchResultModel(@Nullable Uri params, TagCache objectCache) {
        super(params);
        this.objectCache = objectCache;

        // Only a model still waiting to load reads the Uri; in any other state the constructor
        // keeps its current status.
        if (LoadState.NEED_LOAD != getStatus()) {
            return;
        }
        if (null != params) {
            final String keyword = params.getQueryParameter(KEYWORD_PARAM);
            final String books = params.getQueryParameter(BOOKS_PARAM);
            // A missing or empty keyword or book list, or a null Uri, ends with status INVALID;
            // the first two also log an error.
            if (ObjectUtils.isEmpty(keyword)) {
                LogUtil.error("ClientSearchResultModel", "search keyword not allow empty", null);
            } else if (ObjectUtils.isEmpty(books)) {
                LogUtil.error("ClientSearchResultModel", "search books not allow empty", null);
            } else {
                SearchCriteria option = getSearchOption();
                option.setKeyword(keyword);
                // The books parameter is parsed into ids with Joiner.parseLongs and becomes the
                // selected ids of the book filter.
                option.getBookFilter().setSelectedIds(ObjectUtils.Joiner.parseLongs(books));
                setStatus(LoadState.NEED_LOAD);
                return;
            }
        }
        setStatus(LoadState.INVALID);
    }

    public TagCache getObjectCache() {
        return objectCache;
    }

    /**
     * 获取搜索结果
     *
     * @return 搜索结果
     */
    @NonNull
    public DoubleKeyMap<EncryptedBook, String, List<SearchResultItem>> getResult() {
        return result;
    }

    /**
     * 清空搜索结果
     */
    public void clearResult() {
        result.clear();
        objects = null;
        photos = null;
        // -1 has every bit set as the change mask.
        markChanged(-1);
    }

    /**
     * 添加搜索结果
     *
     * @param book     对应加密账本
     * @param resultBy 搜索结果
     * @return 添加的结果数量
     */
    public int addResults(@NonNull EncryptedBook book,
            @NonNull Map<String, List<TableCallbacks.TableRef>> resultBy) {
        // Results are appended, not replaced, so callers clear first for a new search; the cached
        // splits are dropped because they no longer match.
        markChanged(-1);
        objects = null;
        photos = null;
        int count = 0;
        for (Map.Entry<String, List<TableCallbacks.TableRef>> entry : resultBy.entrySet()) {
            String resultType = entry.getKey();
            // One list per book and result type, created on first use and then extended by later
            // calls for the same pair.
            List<SearchResultItem> type = result.get(book, resultType);
            if (null == type) {
                type = new ArrayList<>();
                result.put(book, resultType, type);
            }
            for (TableCallbacks.TableRef entity : entry.getValue()) {
                MutableObject.MutableObjectHolder entityObject = entity.getValue();
                objectCache.putTag(
                        com.melvario.yomemory.common.util.UrlUtil.buildObjectUrl(book, entityObject),
                        entityObject);
                type.add(new SearchResultItem(book, entityObject));
            }
            // The return value is the number of refs added across all types; for example types
            // with 2 and 3 refs return 5.
            count += entry.getValue().size();
        }
        return count;
    }

    public Map<EncryptedBook, List<DynamicObject>> getObjects() {
        // The split is cached until clearResult or addResults resets it.
        if (null == objects) {
            splitResultsByType();
        }
        return objects;
    }

    public Map<EncryptedBook, List<PhotoBookItem>> getPhotos() {
        if (null == photos) {
            splitResultsByType();
        }
        return photos;
    }

    private void splitResultsByType() {
        objects = new HashMap<>();
        photos = new HashMap<>();
        // Walks the result map per result type, then per book; the photo check comes first, so a
        // holder matching both classes goes only to photos, and holders of neither class are left
        // out.
        for (Map<EncryptedBook, List<SearchResultItem>> resultBy : result.secondMaps()) {
            for (Map.Entry<EncryptedBook, List<SearchResultItem>> modelEntry : resultBy
                    .entrySet()) {
                EncryptedBook book = modelEntry.getKey();
                for (SearchResultItem resultItem : modelEntry.getValue()) {
                    MutableObject.MutableObjectHolder holder = resultItem.getValue();
                    if (PhotoBookItem.class.isInstance(holder)) {
                        CollectionUtils.putItem(photos, book, (PhotoBookItem) holder);
                    } else if (DynamicObject.class.isInstance(holder)) {
                        CollectionUtils.putItem(objects, book, (DynamicObject) holder);
                    }
                }
            }
        }
    }

}
