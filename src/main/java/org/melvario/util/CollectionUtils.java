/*
 * Null-tolerant helpers for arrays, collections, and maps of lists or sets. The isEmpty overloads
 * treat null as empty, and the other helpers build on them. The map helpers create a value list or
 * set on first use. The add helpers reject null elements, give the index in the message, and
 * report whether the target changed. The comparison helpers use hash lookups, so elements need
 * consistent equals and hashCode.
 */
package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {
    public static boolean isEmpty(@Nullable byte[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(@Nullable int[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(@Nullable long[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(@Nullable float[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(@Nullable String[] values) {
        return values == null || values.length == 0;
    }

    public static <T> boolean isEmpty(@Nullable T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(@Nullable Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(@Nullable Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * True when the map is null or empty, or when every value collection is null or empty; for
     * example {a: [], b: null} gives true.
     */
    public static <K, V, L extends Collection<V>> boolean isAllEmpty(@Nullable Map<K, L> map) {
        if (map == null || map.isEmpty()) return true;
        for (Map.Entry<K, L> entry : map.entrySet()) {
            if (!isEmpty(entry.getValue())) return false;
        }
        return true;
    }

    public static <K, T> void putItem(@NonNull Map<K, List<T>> map, K key, T item) {
        // A null item is dropped before any list is created, so the key stays absent.
        if (item == null) return;
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(item);
    }

    public static <K, T> void addAllToList(@NonNull Map<K, List<T>> map, K key, Collection<T> items) {
        if (items == null) return;
        List<T> list = map.get(key);
        if (list == null) {
            // The items are copied into a new list, so later changes to the caller's collection
            // don't reach the map.
            map.put(key, new ArrayList<>(items));
        } else {
            list.addAll(items);
        }
    }

    public static <K, T> void replaceList(@NonNull Map<K, List<T>> map, K key, Collection<T> items) {
        List<T> list = map.get(key);
        if (list == null) {
            map.put(key, new ArrayList<>(items));
        } else {
            // An existing list is cleared and refilled in place, so other holders of that list see
            // the new contents.
            list.clear();
            list.addAll(items);
        }
    }

    @SafeVarargs
    public static <K, V> void addToSet(@NonNull Map<K, Set<V>> map, @NonNull K key, @NonNull V... items) {
        // An empty or null varargs array returns before addAllToSet, so no empty set is put under
        // the key.
        if (isEmpty(items)) return;
        addAllToSet(map, key, Arrays.asList(items));
    }

    public static <K, V> void addAllToSet(@NonNull Map<K, Set<V>> map, @NonNull K key, @NonNull Collection<V> items) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        set.addAll(items);
    }

    /**
     * Elements before a null one are already added when the exception is thrown; the message gives
     * the zero-based index of the null.
     */
    public static <T> boolean addArrayItems(@NonNull Collection<? super T> list, @Nullable T[] items) {
        if (items == null) return false;
        boolean result = false;
        int i = 0;
        for (T item : items) {
            if (item == null) {
                throw new NullPointerException(
                        "array item is null: " + i
                );
            }
            // OR-ing keeps the result true once any add has changed the target, even if later adds
            // return false, as duplicates into a Set do.
            result |= list.add(item);
            i++;
        }
        return result;
    }

    public static <T, CHILD extends T> boolean addCollectionItems(
            @NonNull Collection<? super T> list, @Nullable Collection<CHILD> items) {
        if (items == null) return false;
        boolean result = false;
        int i = 0;
        for (CHILD item : items) {
            if (item == null) {
                throw new NullPointerException(
                        "collection item is null: " + i
                );
            }
            result |= list.add(item);
            i++;
        }
        return result;
    }

    public static <T> boolean resetWith(@NonNull Collection<? super T> list, @Nullable Collection<T> items) {
        // The size is read before clearing, so a null items argument still reports a change when
        // the collection had elements.
        int size = list.size();
        list.clear();
        if (items == null) {
            return size > 0;
        } else {
            return addCollectionItems(list, items);
        }
    }

    @NonNull
    public static <T> List<T> flatten(@NonNull Map<?, List<T>> map) {
        List<T> list = new ArrayList<>();
        // Lists are appended in the map's iteration order; a null list adds nothing, but a null
        // element throws.
        for (Map.Entry<?, List<T>> entry : map.entrySet()) {
            addCollectionItems(list, entry.getValue());
        }
        return list;
    }

    @NonNull
    public static <T> List<T> appendAll(@NonNull List<T> list, Object... items) {
        // The cast is unchecked under erasure, so an item of the wrong type is stored silently and
        // fails only when it is read as T.
        for (Object item : items) {
            //noinspection unchecked
            list.add((T) item);
        }
        return list;
    }

    public static <SUPER, CHILD extends SUPER> List<SUPER>
    copyAs(List<CHILD> list, @NonNull Class<SUPER> superClass) {
        List<SUPER> copies = new ArrayList<>();
        // A null list yields an empty copy.
        if (list != null) copies.addAll(list);
        return copies;
    }

    public static <SUPER, CHILD extends SUPER> List<CHILD>
    castList(List<SUPER> list, @NonNull Class<CHILD> childClass) {
        List<CHILD> result = new ArrayList<>();
        if (list != null) {
            for (SUPER item : list) {
                // Each element is checked before it is cast, so a mismatch throws here with both
                // class names rather than later when the element is read.
                if (!childClass.isInstance(item)) {
                    throw new ClassCastException(
                            "class cast failed, " + item.getClass().getName()
                                    + " cannot be cast to " + childClass.getName()
                    );
                }
                //noinspection unchecked
                result.add((CHILD) item);
            }
        }
        return result;
    }

    @NonNull
    public static Long[] boxLongs(@Nullable long[] a) {
        // A null array gives an empty array, never null.
        if (a == null) return new Long[0];
        Long[] boxes = new Long[a.length];
        for (int i = 0; i < a.length; i++) {
            boxes[i] = a[i];
        }
        return boxes;
    }

    public static <T> boolean sameElements(@NonNull Collection<T> a, @NonNull Collection<T> b) {
        if (a.size() != b.size()) return false;
        // Elements of b are counted in a hash map, so each lookup is constant time and repeated
        // elements must appear the same number of times in both collections.
        Map<T, Integer> counts = new HashMap<>();
        for (T element : b) {
            Integer count = counts.get(element);
            counts.put(element, count == null ? 1 : count + 1);
        }
        // Example: a = [x, x, y] and b = [x, y, y] give counts {x: 1, y: 2}; the second x in a
        // finds count 0, so the method returns false.
        for (T element : a) {
            Integer count = counts.get(element);
            if (count == null || count == 0) return false;
            counts.put(element, count - 1);
        }
        return true;
    }

    /**
     * Appends to the three caller-supplied lists without clearing them. common and newItems keep
     * a's order and duplicates. missedItems comes from a set over b, so it holds each missing
     * value once, in set order. For a = [1, 2] and b = [2, 3] it gives common [2], newItems [1],
     * missedItems [3], and returns true.
     */
    public static <T> boolean splitDifference(
            @NonNull Collection<T> a, @NonNull Collection<T> b,
            @NonNull List<T> common, @NonNull List<T> newItems, @NonNull List<T> missedItems) {
        // A Set argument is used directly; any other collection is copied so that contains stays
        // constant time.
        Set<T> ba = Set.class.isInstance(b) ? (Set<T>) b : new HashSet<>(b);
        for (T element : a) {
            if (ba.contains(element)) {
                common.add(element);
            } else {
                newItems.add(element);
            }
        }
        // A set of the common elements avoids a linear scan of the list for each element of b.
        Set<T> commonSet = new HashSet<>(common);
        for (Object betaItem : ba) {
            //ba: b; element in b, not in a
            if (commonSet.contains(betaItem)) continue;
            //noinspection unchecked: add non-common element in b
            missedItems.add((T) betaItem);
        }
        // True when the collections differ in either direction; common elements alone give false.
        return !newItems.isEmpty() || !missedItems.isEmpty();
    }

    public static <T> boolean containsEqual(@Nullable Collection<? extends T> list, @NonNull T item) {
        if (list == null) return false;
        for (T i : list) {
            if (ObjectUtils.equalsLoosely(i, item)) return true;
        }
        return false;
    }

    public static boolean contains(@Nullable long[] list, long item) {
        if (list == null) return false;
        // A linear scan, so its cost grows with the array length; a null array gives false.
        for (long i : list) {
            if (i == item) return true;
        }
        return false;
    }
}
