/*
 * Static helpers that count and filter tagged objects for the tag picker. applyCounts walks the
 * picker's tags and abilities, looks up each node's source class in a map keyed by book and class,
 * and records a count per node and per selected book. filterByTagSelection keeps the objects that
 * hold every addon an ability names. An ItemConverter lets both work on any item type by turning
 * each item into a DynamicObject for the addon checks.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.util.CollectionUtils;

public class TagMapHelper {

    /**
     * Maps an item to the DynamicObject whose addons are checked; the overloads below pass an
     * identity converter for DynamicObject lists.
     */
    public interface ItemConverter<T> {

        @NonNull
        DynamicObject convert(@NonNull T item);
    }

    public static void applyCounts(@NonNull final PickModel diptyModel
            , @NonNull DoubleKeyMap<EncryptedBook, YoClass, List<DynamicObject>> tagMap) {

        applyCounts(diptyModel, tagMap, new ItemConverter<DynamicObject>() {
            @NonNull
            @Override
            public DynamicObject convert(@NonNull DynamicObject item) {
                return item;
            }
        });
    }

    public static <T> void applyCounts(@NonNull final PickModel diptyModel
            , @NonNull DoubleKeyMap<EncryptedBook, YoClass, List<T>> tagMap
            , @NonNull ItemConverter<T> converter) {

        // Only books this selection marks as selected get counts.
        BookSelection bookSelection = diptyModel.getSelection();
        TagPickModel tagFilter = diptyModel.getTagFilter();

        // Keyed by node, then by book id, so one node can hold a separate count for each book.
        DoubleKeyMap<TagTypeShowNode, Long /* book id */, /* object count */ Integer>
                countMap = new DoubleKeyMap<>();

        for (TagTypeShowNode tt : tagFilter.getTags()) {
            // Among the tags only Type2 nodes are counted; other kinds are skipped.
            if (!TagTypeShowNode.Node.Type2.class.isInstance(tt)) {
                continue;
            }
            TagTypeShowNode.Node.Type2 type2 = (TagTypeShowNode.Node.Type2) tt;
            // Gets every book's list for the node's source class; with no entry, no count is
            // stored for that node.
            Map<EncryptedBook, List<T>> objectMap = tagMap.getBySecond(type2.getSource());
            if (objectMap == null) {
                continue;
            }
            for (Map.Entry<EncryptedBook, List<T>> objectList : objectMap.entrySet()) {
                long bookGid = objectList.getKey().getSequence();
                if (!bookSelection.isSelected(bookGid)) {
                    continue;
                }
                List<T> objects = objectList.getValue();
                // A Type2 count is the plain list size, with a null list counted as 0; e.g. a
                // selected book with 12 objects of that class stores 12.
                countMap.put(type2, bookGid, objects == null ? 0 : objects.size());
            }
        }

        for (TagTypeShowNode tt : tagFilter.getAbilities()) {
            // Abilities are counted by addon matching rather than by list size.
            if (!TagTypeShowNode.Node.Ability.class.isInstance(tt)) {
                continue;
            }
            TagTypeShowNode.Node.Ability ability = (TagTypeShowNode.Node.Ability) tt;
            Map<EncryptedBook, List<T>> objectMap = tagMap.getBySecond(ability.getSource());
            if (objectMap == null) {
                continue;
            }
            for (Map.Entry<EncryptedBook, List<T>> objectList : objectMap.entrySet()) {
                long bookGid = objectList.getKey().getSequence();
                if (!bookSelection.isSelected(bookGid)) {
                    continue;
                }
                List<T> objects = objectList.getValue();
                countMap.put(ability, bookGid, countMatching(ability, objects, converter));
            }
        }

        // The whole map goes to the tag filter once both passes are done.
        tagFilter.setTagCounts(countMap);
    }

    /** Counts the items that carry every addon of the ability. */
    private static <T> int countMatching(@NonNull TagTypeShowNode.Node.Ability ability
            , @Nullable List<T> items
            , @NonNull ItemConverter<T> converter) {
        if (items == null) {
            return 0;
        }
        List<BaseAddon> addonList = ability.getAddons();
        // An ability without addons matches every item, so the size is returned without converting
        // anything.
        if (addonList.isEmpty()) {
            return items.size();
        }
        int count = 0;
        for (T item : items) {
            boolean matched = true;
            // Stops at the first missing addon; e.g. with addons A and B, an item holding only A
            // is not counted. The item is converted again for each addon checked.
            for (BaseAddon addon : addonList) {
                if (converter.convert(item).getAddonObject(addon.getCode()) == null) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                count += 1;
            }
        }

        return count;
    }

    public static Map<EncryptedBook, List<DynamicObject>> filterByTagSelection(
            @NonNull TagTypeShowNode.Node.Ability ability
            , @Nullable Map<EncryptedBook, List<DynamicObject>> dataMap) {
        // An empty addon list returns the input map itself, possibly null, rather than a new map.
        if (CollectionUtils.isEmpty(ability.getAddons())) {
            return dataMap;
        }
        return filterByTagSelection(ability, dataMap, new ItemConverter<DynamicObject>() {
            @NonNull
            @Override
            public DynamicObject convert(@NonNull DynamicObject item) {
                return item;
            }
        });
    }

    public static <T> Map<EncryptedBook, List<T>> filterByTagSelection(
            @NonNull TagTypeShowNode.Node.Ability ability
            , @Nullable Map<EncryptedBook, List<T>> dataMap
            , @NonNull ItemConverter<T> converter) {

        // A new map; putItem runs only for matching objects, so a null input map gives an empty
        // result.
        Map<EncryptedBook, List<T>> ret = new HashMap<>();
        if (dataMap != null) {
            for (Map.Entry<EncryptedBook, List<T>> e : dataMap.entrySet()) {
                EncryptedBook key = e.getKey();
                next_object:
                for (T object : e.getValue()) {
                    DynamicObject dobj = converter.convert(object);
                    // With no addons this loop does nothing and every object is kept.
                    for (BaseAddon addon : ability.getAddons()) {
                        if (dobj.getAddonObject(addon.getCode()) == null) {
                            // Moves to the next object as soon as one addon is missing.
                            continue next_object;
                        }
                    }
                    CollectionUtils.putItem(ret, key, object);
                }
            }
        }

        return ret;
    }
}
