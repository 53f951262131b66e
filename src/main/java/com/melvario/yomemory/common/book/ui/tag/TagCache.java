/*
 * Keeps one in-memory cache of tag-related objects per FragmentController. forController creates a
 * cache on first request and stores it in a static WeakHashMap, so the entry is dropped once the
 * controller key is no longer strongly reachable. Each cache holds three independent maps: tag
 * holders keyed by object URL, enum items keyed by reference URL, and rating attributes keyed by
 * ObjectDescriptor. Callers fill the maps through the put methods and read them with the matching
 * getters. No method removes a single entry; entries go away only when the whole cache is dropped.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.melvario.model.EnumItem;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.FragmentController;

public class TagCache {

    @NonNull
    private static WeakHashMap<FragmentController, TagCache> instances = new WeakHashMap<>();

    @NonNull
    public static TagCache forController(@NonNull final FragmentController tagPresenter) {
        // A miss creates and registers a new cache, so repeated calls with the same controller
        // return the same instance.
        TagCache res = instances.get(tagPresenter);
        if (res == null) {
            res = new TagCache();
            instances.put(tagPresenter, res);
        }
        return res;
    }

    @NonNull
    private final Map<String, MutableObjectHolder> tagsByKey = new HashMap<>();
    @NonNull
    private final Map<String, EnumItem> attrsByKey = new HashMap<>();
    @NonNull
    private final Map<ObjectDescriptor, RatingAttr> entitiesByKey = new HashMap<>();

    private TagCache() {
    }

    /**
     * A null holder is accepted; getTag then returns null for that URL, exactly as it does for an
     * unknown URL.
     */
    public void putTag(@NonNull final String url, @Nullable final MutableObjectHolder obj) {
        tagsByKey.put(url, obj);
    }

    public void putTags(@NonNull final EncryptedBook book,
            @NonNull final List<? extends MutableObjectHolder> list) {
        for (MutableObjectHolder val : list) {
            // Keys come from UrlUtil.buildObjectUrl, so a later getTag must pass a URL built the
            // same way for this book and object. A second holder with the same URL replaces the
            // first.
            tagsByKey.put(UrlUtil.buildObjectUrl(book, val.getObject()), val);
        }
    }

    @Nullable
    public MutableObjectHolder getTag(@NonNull final String refUrl) {
        return tagsByKey.get(refUrl);
    }

    @Nullable
    public EnumItem getAttr(@NonNull final String refUrl) {
        return attrsByKey.get(refUrl);
    }

    public void putAttr(@NonNull final String refUrl, @NonNull final EnumItem item) {
        attrsByKey.put(refUrl, item);
    }

    @Nullable
    public RatingAttr getEntity(@NonNull final ObjectDescriptor descriptor) {
        return entitiesByKey.get(descriptor);
    }

    public void putEntity(@NonNull final ObjectDescriptor descriptor,
            @NonNull final RatingAttr entity) {
        entitiesByKey.put(descriptor, entity);
    }
}
