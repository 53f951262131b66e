/*
 * Holds one map provider's offline map items, keyed by title, together with an optional selected
 * item. loadFromBooks first calls the subclass's getData. It then walks every stored book's track
 * routes and turns each route's begin and end location into a city name. It asks the subclass for
 * maps of that city and collects each map with the books that touch it. setItems replaces the held
 * items and marks the manager loaded. containsBook reports the download status of the maps tied to
 * one book.
 */
package com.melvario.yomemory.common.map.offline;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.map.MapProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.location.AddressInfo;
import org.melvario.location.ProviderLocation;
import org.melvario.model.Pair;
import org.melvario.mvc.Named;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public abstract class MapOfflineManager<ID, U extends DownloadProgress, D extends MapOfflineItem<ID, U>>
        implements Named {

    @NonNull
    private final MapProvider mapType;

    /**
     * Becomes true only in setItems, so a loadFromBooks run that finds no maps leaves it as it
     * was.
     */
    private boolean loaded = false;

    @NonNull
    private LinkedHashMap<String, D> items = new LinkedHashMap<>();

    @Nullable
    private Pair<String, D> selectedItem;

    protected MapOfflineManager(@NonNull MapProvider mapType) {
        this.mapType = mapType;
    }

    @NonNull
    public MapProvider getKey() {
        return mapType;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Nullable
    protected abstract U findInfo(ID info);

    /**
     * Returns DOWNLOADING at the first item that holds the book and has no progress or is below
     * 100 percent. It returns FINISHED only if at least one item matched and all matches are
     * complete, and UNKNOWN if none matched. For example, matches at 100 and 40 percent give
     * DOWNLOADING.
     */
    public OfflineStatus containsBook(@NonNull Book book) {
        boolean contains = false;
        for (D item : getItems().values()) {
            if (item.containsBook(book)) {
                contains = true;
                DownloadProgress progress = item.getData();
                if (progress == null || progress.getPercent() < 100f) {
                    return OfflineStatus.DOWNLOADING;
                }
            }
        }
        return contains ? OfflineStatus.FINISHED : OfflineStatus.UNKNOWN;
    }

    @Nullable
    public Pair<String, D> getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(@Nullable Pair<String, D> selectedItem) {
        this.selectedItem = selectedItem;
    }

    protected abstract void getData();

    public LinkedHashMap<String, D> getItems() {
        return items;
    }

    protected void setItems(LinkedHashMap<String, D> items) {
        this.loaded = true;
        this.items.clear();
        if (!CollectionUtils.isEmpty(items)) {
            this.items.putAll(items);
        }
    }

    @Nullable
    protected abstract List<D> findItemsByCity(@NonNull String cityName,
                                   @NonNull ProviderLocation location);

    public D findItem(@NonNull String key) {
        // The selected item's key is checked first with a loose comparison, so it is found even
        // when it is not among the held items.
        if (selectedItem != null && ObjectUtils.equalsLoosely(selectedItem.getFirst(), key)) {
            return selectedItem.getSecond();
        } else {
            return items.get(key);
        }
    }

    public void loadFromBooks() {
        getData();
        LinkedHashMap<String, D> localItems = new LinkedHashMap<>();

        for (EncryptedBook rawBook : BookFactory.Store.listAllBooks()) {
            TrackObjTableManager trackTable;
            try {
                // A book whose context or table cannot be opened is logged and skipped, so the
                // remaining books still contribute maps.
                trackTable = BookFactory.getBookContext(rawBook).getBookConfig().getTable(TrackObjTableManager.class);
            } catch (Exception e) {
                LogUtil.error(getName(), "open book failed: " + rawBook, e);
                continue;
            }
            // Each route returned contributes both its begin and its end location, so one route
            // can link the book to two cities.
            List<GpsItem.NewRoute> list = trackTable.search(null);
            for (GpsItem item : list) {
                addOfflineMaps(localItems, rawBook, item.getBeginLocation());
                addOfflineMaps(localItems, rawBook, item.getEndLocation());
            }
        }

        // When no maps were found, the previous items are kept and the loaded flag is left
        // unchanged.
        if (!localItems.isEmpty()) {
            setItems(localItems);
        }
    }

    /**
     * Locations without a province are ignored. A map whose title is already present only gets the
     * book added to the existing entry; a map with a new title is stored with the book.
     */
    protected final void addOfflineMaps(
            @NonNull Map<String, D> items, @NonNull EncryptedBook book,
            @NonNull ProviderLocation location) {
        AddressInfo info = location.getAddressDetail();
        if (ObjectUtils.isEmpty(info.province)) return;
        String city;
        // For municipality and special administrative region names, the province itself is the
        // city. Otherwise the city field is used, and an empty city falls back to the province.
        if (info.province.contains("北京") || info.province.contains("上海")
                || info.province.contains("天津") || info.province.contains("重庆")
            // 特别行政区
                || info.province.contains("香港") || info.province.contains("澳门")) {
            city = info.province;
        } else {
            city = info.city;
        }
        if (ObjectUtils.isEmpty(city)) {
            city = info.province;
        }

        // On an empty result, a name ending in 地区 has that suffix replaced by 市. A second lookup
        // then runs with the name, changed or not, and the location is dropped if that also finds
        // nothing.
        List<D> maps = findItemsByCity(city, location);
        if (CollectionUtils.isEmpty(maps)) {
            if (city.endsWith("地区")) {
                city = city.replace("地区", "市");
            }
            maps = findItemsByCity(city, location);
            if (CollectionUtils.isEmpty(maps)) {
                LogUtil.info(getName(), "no offline map for city: " + city, null);
                return;
            }
        }

        for (D map : maps) {
            // Maps are merged by title: an existing entry gains the book, and the newly returned
            // duplicate is discarded.
            D exists = items.get(map.getTitle());
            if (exists != null) {
                exists.addBook(book);
            } else {
                map.addBook(book);
                items.put(map.getTitle(), map);
            }
        }
    }

    public enum OfflineStatus {
        UNKNOWN, DOWNLOADING, FINISHED
    }
}
