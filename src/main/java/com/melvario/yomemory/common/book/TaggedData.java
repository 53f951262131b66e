/*
 * Pairs a data object with a list of tag objects and groups those tags by entity code on demand.
 * The grouping is cached in typeTagMap, built on the first getTypeTagMap call and dropped by
 * removeTag. Changes made directly to the list returned by getTags do not clear the cache, so a
 * map built earlier keeps the old grouping.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.YoClass;

public class TaggedData<T extends MutableObjectHolder> implements Serializable {

    @NonNull
    private final T data;

    @NonNull
    private final List<DynamicObject> tags = new ArrayList<>();

    public TaggedData(@NonNull T data) {
        this.data = data;
    }

    public TaggedData(@NonNull T data, @NonNull Collection<DynamicObject> tagList) {
        this.data = data;
        // The tags are copied into this object's own list, so later changes to tagList do not
        // affect it.
        this.tags.addAll(tagList);
    }

    /**
     * This field is transient, so it is null after deserialization and rebuilt on the next
     * getTypeTagMap call.
     */
    private transient Map<String, List<DynamicObject>> typeTagMap;

    @NonNull
    private static Map<String, List<DynamicObject>> groupTagsByType(
            @NonNull TaggedData<?> tagged) {
        Map<String, List<DynamicObject>> tagMap = new HashMap<>();
        for (DynamicObject tag : tagged.getTags()) {
            // Example: tags whose codes are "place", "place" and "person" become {place: [t1, t2],
            // person: [t3]}, each list keeping the original order.
            String type = tag.getObject().getEntity().getCode();
            List<DynamicObject> tags;
            // A new list is created the first time a code appears.
            if (null == (tags = tagMap.get(type))) {
                tagMap.put(type, tags = new ArrayList<>());
            }
            tags.add(tag);
        }

        return tagMap;
    }

    @NonNull
    public T getData() {
        return data;
    }

    @NonNull
    public List<DynamicObject> getTags() {
        return tags;
    }

    public void removeTag(@NonNull DynamicObject tag) {
        // Removes the first equal tag, then drops the cached map so the next getTypeTagMap call
        // regroups the tags.
        tags.remove(tag);
        this.typeTagMap = null;
    }

    @NonNull
    public Map<String, List<DynamicObject>> getTypeTagMap() {
        if (null != typeTagMap) return typeTagMap;
        typeTagMap = groupTagsByType(this);
        return typeTagMap;
    }
}
