/*
 * Base for picker page models that hold per-book, per-class data lists and cache filtered results
 * by tag key. allData stores each book's lists keyed by class. picked maps a tag node key to a
 * book-to-list result; getMergedData and putPicked fill it, and clearPicked or reset empty it. The
 * filter model of type F is built once by the subclass through createLayerFilter and then reused,
 * and its tag filter drives getSelectedTag. An optional initial tag choice comes from the page Uri
 * or from the constructor and is returned by getTagPicker.
 */
package com.melvario.yomemory.common.book.ui;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.filter.PickSource;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

/**
 * 用于picker的基本抽象
 * T - data type
 * F - filter model
 */
public abstract class AbstractPickedDataModel<T, F extends PickModel>
        extends PageBase
        implements PickSource<F> {
    /**
     * param type or class
     */
    public static final String CLASS_PARAM   = "type";
    /**
     * param ability
     */
    public static final String ABILITY_PARAM = "ability";
    /**
     * param pick
     */
    public static final String PICK_PARAM    = "pick";

    /**
     * Source data, looked up by book and then by class; subclasses fill it and getMergedData reads
     * it without changing the lists.
     */
    @NonNull
    protected final DoubleKeyMap<EncryptedBook, YoClass, List<T>> allData;

    @Nullable
    private final TagNameInfo initTagPick;

    /**
     * Cache of results keyed by a tag node key string; a stored value may be null because
     * putPicked accepts null.
     */
    @NonNull
    private final Map<String, Map<EncryptedBook, List<T>>> picked;

    /**
     * Created on the first getPickState call, then kept for the life of the model.
     */
    private F layerFilter;

    public AbstractPickedDataModel(@Nullable Uri custom) {
        super(custom);
        allData = new DoubleKeyMap<>();
        picked = new HashMap<>();
        // The Uri is parsed only while the base status is NEED_LOAD; otherwise no initial tag is
        // set. A pick parameter wins over type and ability: for ?pick=x&type=A only x is used. The
        // two-argument TagNameInfo is used when at least one of type or ability is present, so the
        // other one may be null.
        if (Model.LoadState.NEED_LOAD == getStatus() && null != custom) {
            final String className = custom.getQueryParameter(CLASS_PARAM);
            final String ability = custom.getQueryParameter(ABILITY_PARAM);
            final String pickName = custom.getQueryParameter(PICK_PARAM);
            if (!ObjectUtils.isEmpty(pickName)) {
                initTagPick = new TagNameInfo(pickName);
            } else if (ObjectUtils.isEmpty(className) && ObjectUtils.isEmpty(ability)) {
                initTagPick = null;
            } else {
                initTagPick = new TagNameInfo(className, ability);
            }
            setStatus(Model.LoadState.NEED_LOAD);
        } else {
            initTagPick = null;
        }
    }

    /**
     * @param dependentOnBook 是否检查book
     * @param initTagPick     用于tag filter初始选项
     */
    public AbstractPickedDataModel(boolean dependentOnBook, @Nullable TagNameInfo initTagPick) {
        super(dependentOnBook);
        allData = new DoubleKeyMap<>();
        picked = new HashMap<>();
        this.initTagPick = initTagPick;
    }

    @Override
    @NonNull
    public final F getPickState() {
        if (null == this.layerFilter) {
            this.layerFilter = createLayerFilter();
        }
        return layerFilter;
    }

    @NonNull
    protected abstract F createLayerFilter();

    /**
     * @return init tag filter
     */
    @Override
    @Nullable
    public final TagNameInfo getTagPicker() {
        return initTagPick;
    }

    @Override
    @Nullable
    public final TagTypeShowNode getSelectedTag() {
        // Resolution order: keep an existing selection; with no books, clear the selection and
        // return null; otherwise select and return the first Type2 node in tag order. If no node
        // is Type2, null is returned and the selection stays unset.
        final F pickModel = getPickState();
        final TagPickModel tagModel = pickModel.getTagFilter();
        final TagTypeShowNode selected = tagModel.getSelectedTag();
        if (null != selected) {
            return selected;
        }

        if (pickModel.hasNoBooks()) {
            // 用户无有效书本,直接选中空节点
            tagModel.setSelectedTag((TagTypeShowNode) null);
            return null;
        }
        for (final TagTypeShowNode node : tagModel.getTags()) {
            if (TagTypeShowNode.Node.Type2.class.isInstance(node)) {
                tagModel.setSelectedTag(node);
                return node;
            }
        }
        return null;
    }

    @NonNull
    public DoubleKeyMap<EncryptedBook, YoClass, List<T>> getAllData() {
        return allData;
    }

    @Nullable
    public final Map<EncryptedBook, List<T>> getDataByKey(YoClass key) {
        return allData.getBySecond(key);
    }

    /**
     * @param tag tag, {@code null} for all data
     * @return data by filter
     */
    @Nullable
    public final Map<EncryptedBook, List<T>> getPickedData(@Nullable TagTypeShowNode tag) {
        // A cached result for the tag's key is returned first. On a miss, a null tag falls back to
        // rebuilding the merged data, while any other tag yields null until a result is stored
        // with putPicked.
        final String key = TagTypeShowNode.nodeKey(tag);
        final Map<EncryptedBook, List<T>> result = picked.get(key);
        return null != result ? result : null == tag ? getMergedData() : null;
    }


    /**
     * Concatenates every class list of each book into one list per book and caches the result
     * under the empty node key. For example, two classes with 3 and 2 items give 5 items for that book.
     * The lists in allData are not modified.
     */
    public Map<EncryptedBook, List<T>> getMergedData() {
        // Rebuilt on every call, so the cache entry written below is replaced with fresh lists
        // each time.
        final Map<EncryptedBook, List<T>> mergedData = new HashMap<>();
        for (final Map.Entry<EncryptedBook, Map<YoClass, List<T>>> bookEntry : this.allData.entries()) {
            final EncryptedBook book = bookEntry.getKey();

            List<T> bookData = mergedData.get(book);
            if (null == bookData) {
                bookData = new ArrayList<>();
                mergedData.put(book, bookData);
            }

            for (final List<T> classData : bookEntry.getValue().values()) {
                bookData.addAll(classData);
            }
        }

        // Cached under the empty key so later getPicked lookups with that key can reuse it without
        // rebuilding.
        putPicked(TagTypeShowNode.emptyString(), mergedData);

        return mergedData;
    }

    @Nullable
    public Map<EncryptedBook, List<T>> getPicked(@Nullable String key) {
        return this.picked.get(key);
    }

    public final void putPicked(String key, @Nullable Map<EncryptedBook, List<T>> value) {
        this.picked.put(key, value);
    }

    public void reset() {
        // getPickState is called so the filter exists before its tag counts are cleared; the
        // cached picked results are dropped afterwards.
        final F layerFilter = getPickState();
        layerFilter.getTagFilter().clearTagCounts();
        clearPicked();
    }

    public void clearPicked() {
        this.picked.clear();
    }
}
