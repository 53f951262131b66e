/*
 * Loads the detail data for one tagged object in a book: the object itself, the photos and objects
 * linked to it in the relation table, the objects its reference attributes point to, and objects
 * dated on the same day or placed near the same position. Results go into the model (photo owners,
 * owners grouped by class, same-day objects) and into a TagCache keyed by reference string or
 * object url, so later lookups can resolve them. The model-based entry points start with
 * loadAlbum, which puts the object on the model and marks the load as failed when it cannot be
 * found. The other methods take a BookAccessor or BookContext and query the photo table, the track
 * tables or per-class object queries. Spatial searches turn a centre and distance into one or more
 * bounds through MapBound.splitAntimeridian and merge the results of each bound.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.PhotoTable;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.GpsItem.NewRoute;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagCacheProvider;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.rating.RatingConfigManager.RatingItemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.dynamic.YoObjectHelper.AttributeFilter;
import org.melvario.a.query.Operator;
import org.melvario.a.query.WhereClause;
import org.melvario.geom.Bound3D;
import org.melvario.model.Range;
import org.melvario.location.GeoPoint2;
import org.melvario.location.LocationSource;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.AttributeMeta;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeUtil;

/**
 * Has no fields; each method works only on its arguments, so one instance can serve several
 * models.
 */
public class TagDetailLoader {

    /**
     * Loads the album, then resolves every key related to it by reference. Photo keys are looked
     * up in the photo table and become photo owners. Other keys are loaded through the object
     * helper, grouped by entity class, and their own references are collected into the model's tag
     * cache. Returns how many keys resolved, e.g. three keys with one missing photo gives 2.
     * Returns 0 and leaves the owners untouched when the album cannot be loaded.
     */
    public int loadItems(OwnerDetail model) {
        DynamicObject albumObject = this.loadAlbum(model);
        if (albumObject == null) {
            return 0;
        }
        int count = 0;
        BookContext bookContext = model.getBook().getBookConfig();
        ObjectRelationTableManager tableRelation = bookContext
                .getTable(ObjectRelationTableManager.class);
        PhotoTableManager tablePhoto = bookContext.getTable(PhotoTableManager.class);
        YoObjectHelper helper = bookContext.getCache();
        List<ObjectKey> itemKeys = tableRelation.findRelatedObjectsByRef(albumObject);
        List<PhotoBookItem> photoItems = new ArrayList<>();
        // Raw map from entity class to the objects of that class, filled through
        // CollectionUtils.putItem.
        Map classItems = new HashMap<>();
        for (ObjectKey itemKey : itemKeys) {
            Object item = null;
            // photo
            if (ObjectUtils.equalsLoosely(ObjectType.PHOTO.getCode(), itemKey.getType())) {
                // The photo type code is compared loosely with the key's type, so only matching
                // keys go to the photo table.
                PhotoBookItem photo = tablePhoto.findById(itemKey.getId());
                if (photo != null) {
                    photoItems.add(photo);
                    item = photo;
                }
            }
            else {
                DynamicObject obj = helper.loadObjectById(itemKey.getType(), itemKey.getId());
                if (obj != null) {
                    // Each call also passes this object's own reference groups to the model cache
                    // through setEntries.
                    this.collectReferences(model, bookContext, obj, model.objectCache);
                    CollectionUtils.putItem(classItems, obj.getObject().getEntity(), obj);
                    item = obj;
                }
            }
            // Keys whose photo or object is missing are skipped and not counted.
            if (item == null) {
                continue;
            }
            count++;
        }
        // The photo list and the class groups are applied to the model only after the whole key
        // list has been walked.
        model.setPhotoOwner(photoItems);
        model.replaceOwners(classItems);
        return count;
    }

    /**
     * Replaces the model's class owners with the objects related to the album, grouped by class.
     * Returns whatever replaceOwners reports, or 0 when the album cannot be loaded.
     */
    public int loadRelated(@NonNull OwnerDetail model) {
        DynamicObject owner = this.loadAlbum(model);
        if (owner == null) {
            return 0;
        }
        BookContext bookContext = model.getBook().getBookConfig();
        Map<YoClass, List<DynamicObject>> classes = this
                .collectReferenceGroups(model, bookContext, owner, model.objectCache);
        return model.replaceOwners(classes);
    }

    /**
     * Replaces the model's photo owners with the photos linked to the album and returns how many
     * were found. Returns 0 when the album cannot be loaded.
     */
    public int loadPhotos(@NonNull OwnerDetail model) {
        DynamicObject owner = this.loadAlbum(model);
        if (owner == null) {
            return 0;
        }
        BookContext bookContext = model.getBook().getBookConfig();
        List<PhotoBookItem> photos = this.findPhotos(bookContext, owner);
        model.setPhotoOwner(photos);
        return photos.size();
    }

    /**
     * load a album based on the parameters provided.
     *
     * @param model data model
     * @return entity if load successful
     */
    @Nullable
    public DynamicObject loadAlbum(@NonNull TagDetailModel model) {
        BookContext bookContext = model.getBook().getBookConfig();
        DynamicObject object = model.getObject();
        // An object already on the model is reused. Otherwise it is loaded by class code and id
        // and stored on the model, so later calls skip the lookup.
        if (object == null) {
            YoObjectHelper helper = bookContext.getCache();
            object = helper.loadObjectById(model.getClazzCode(), model.getId());
            if (object == null) {
                // Callers treat the null as "nothing loaded" and return 0.
                model.setStatus(LoadState.LOAD_FAILED_LOCAL);
                return null;
            }
            model.setObject(object);
        }
        // References are collected again even for a cached object, so the tag cache is refreshed
        // on every call.
        this.collectReferences(model, bookContext, object, model.objectCache);
        return object;
    }

    /**
     * Only books of format version 4 or later are rated; older books return false at once. Looks
     * up a rating attribute for the model itself and for each addon object. Each match is stored
     * in the tag cache under that object. Returns true if at least one match was found.
     */
    public boolean applyTags(@NonNull TagDetailModel model) {
        BookAccessor book = model.getBook();
        if (book.getBook().getFormatVersion() < 4) {
            return false;
        }
        // The book's rating store must be a RatingItemHelper for this cast to succeed.
        RatingItemHelper ratingHelper = (RatingItemHelper) book.getBookFile().getRatingStore();
        TagCache cache = model.getTagCache();
        // entity
        RatingAttr ratingAttr = ratingHelper.findRatingItem(model);
        boolean taggable = false;
        if (ratingAttr != null) {
            taggable = true;
            // The model itself is the cache key for the entity-level rating.
            cache.putEntity(model, ratingAttr);
        }
        // addon
        Map<String, AddonObject> addons = model.getObject().getAddonObjects();
        // Addons are checked even when the entity had no rating, so one rated addon is enough to
        // make the object taggable.
        for (AddonObject addon : addons.values()) {
            ratingAttr = ratingHelper.findRatingItem(addon.getObject());
            if (ratingAttr != null) {
                taggable = true;
                cache.putEntity(addon.getObject(), ratingAttr);
            }
        }

        return taggable;
    }

    /**
     * Walks the entity's attributes plus those of every addon and keeps the ones that can hold
     * references. These are single references, enums, and arrays or dicts whose entries are
     * references. Each non-empty reference string is resolved with findTyped and recorded in the
     * cache, even when it resolves to nothing. Resolved DynamicObjects are grouped by entity
     * class. The groups are handed to the provider's cache through setEntries and also returned.
     */
    public Map<YoClass, List<DynamicObject>> collectReferences(@NonNull TagCacheProvider provider, @NonNull BookContext bookContext, @NonNull DynamicObject object, @NonNull TagCache cache) {
        Map objectCache = new HashMap<>();
        YoClass entity = object.getObject().getEntity();
        List<AttributeMeta> attributes = new ArrayList<>();
        CollectionUtils.addCollectionItems(attributes, entity.getAttributes());
        for (BaseAddon addon : entity.getAddons()) {
            CollectionUtils.addCollectionItems(attributes, addon.getAttributes());
        }
        int bVer = bookContext.getMeta().getFormatVersion();
        for (AttributeMeta attr : attributes) {
            ValueType type = attr.getValueType();
            ValueType entryType = attr.getEntryType();
            // Only REFERENCE, ENUM, ARRAY and DICT attributes go on; every other value type is
            // skipped here.
            if (ValueType.REFERENCE != type && ValueType.ENUM != type
                    && !(ValueType.ARRAY == type || ValueType.DICT == type)) {
                continue;
            }
            // if type is array or map and entry value is not reference, ignore
            if ((ValueType.ARRAY == type || ValueType.DICT == type)
                    && ValueType.REFERENCE != entryType) {
                continue;
            }
            String value = object.getAttribute(attr);
            // An empty stored value holds no reference, so there is nothing to resolve.
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            // single
            if (ValueType.REFERENCE == type || ValueType.ENUM == type) {
                // ignore enum references on v4 book
                if (ValueType.ENUM == type && bVer >= 4) {
                    continue;
                }
                // findTyped may return null; putTag still records the string, so unresolved
                // references are cached as well.
                MutableObjectHolder obj = bookContext.findTyped(value);
                cache.putTag(value, obj);
                // Only DynamicObject results are grouped; other holder types are cached as tags
                // but left out of the returned map.
                if (obj != null && DynamicObject.class.isInstance(obj)) {
                    DynamicObject dObj = (DynamicObject) obj;
                    CollectionUtils.putItem(objectCache, dObj.getObject().getEntity(), dObj);
                }
            }
            else if (ValueType.ARRAY == type) {
                // An array value is parsed as a JSON list, and each element is resolved as its own
                // reference.
                List<String> references = TagUtils.ListJson.parseList(value);
                for (String url : references) {
                    MutableObjectHolder obj = bookContext.findTyped(url);
                    cache.putTag(url, obj);
                    if (obj != null && DynamicObject.class.isInstance(obj)) {
                        DynamicObject dObj = (DynamicObject) obj;
                        CollectionUtils.putItem(objectCache, dObj.getObject().getEntity(), dObj);
                    }
                }
            }
            else if (ValueType.DICT == type) {
                // For a dict value only the map's values are treated as references; the keys are
                // ignored.
                Map<String, String> references = TagUtils.MapJson.parseMap(value);
                for (String url : references.values()) {
                    MutableObjectHolder obj = bookContext.findTyped(url);
                    cache.putTag(url, obj);
                    if (obj != null && DynamicObject.class.isInstance(obj)) {
                        DynamicObject dObj = (DynamicObject) obj;
                        CollectionUtils.putItem(objectCache, dObj.getObject().getEntity(), dObj);
                    }
                }
            }
        }
        // The provider's cache receives the groups before they are returned to the caller.
        provider.getCache().setEntries(objectCache);
        return objectCache;
    }

    /**
     * Loads the objects related to the given object by reference. It skips keys whose type code
     * matches no class and keys whose object cannot be loaded. Survivors are grouped under the
     * class found by the class manager. Then each grouped object's references are collected into
     * tagCache.
     */
    public Map<YoClass, List<DynamicObject>> collectReferenceGroups(@NonNull TagCacheProvider provider, @NonNull BookContext bookContext, @NonNull DynamicObject object,
                                                                    @NonNull TagCache tagCache) {
        ClassManager classManager = bookContext.getClassManager();
        ObjectRelationTableManager tableRelation = bookContext.getTable(ObjectRelationTableManager.class);
        YoObjectHelper helper = bookContext.getCache();
        List<ObjectKey> itemKeys = tableRelation.findRelatedObjectsByRef(object);
        Map<YoClass, List<DynamicObject>> classes = new HashMap<>();
        for (ObjectKey itemKey : itemKeys) {
            YoClass clazz = classManager.findClass(new String[]{itemKey.getType()});
            if (clazz == null) {
                continue;
            }
            DynamicObject obj = helper.loadObjectById(itemKey.getType(), itemKey.getId());
            if (obj == null) {
                continue;
            }
            CollectionUtils.putItem(classes, clazz, obj);
        }
        // References are collected in a second pass, only for objects that passed both checks
        // above.
        for (List<DynamicObject> objItems : classes.values()) {
            for (DynamicObject obj : objItems) {
                this.collectReferences(provider, bookContext, obj, tagCache);
            }
        }
        return classes;
    }

    /**
     * Uses findRelatedObjects with the photo type code, so only photo keys come back. Keys with no
     * row in the photo table are dropped.
     */
    public List<PhotoBookItem> findPhotos(@NonNull BookContext bookContext, @NonNull DynamicObject object) {
        PhotoTableManager tablePhoto = bookContext.getTable(PhotoTableManager.class);
        ObjectRelationTableManager tableRelation = bookContext
                .getTable(ObjectRelationTableManager.class);
        List<ObjectKey> photoKeys = tableRelation.findRelatedObjects(ObjectType.PHOTO.getCode(), object);
        List<PhotoBookItem> photos = new ArrayList<>();
        for (ObjectKey itemKey : photoKeys) {
            PhotoBookItem item = tablePhoto.findById(itemKey.getId());
            if (item == null) {
                continue;
            }
            photos.add(item);
        }

        return photos;
    }

    /**
     * Loads the album and, on failure, sets LOAD_FAILED_LOCAL again before returning 0. Then it
     * groups objects of other classes dated on the album's day and passes them to the model's
     * same-day section. Returns the result of updateObjects.
     */
    public int loadAndCount(@NonNull BookAccessor bookAccessor, @NonNull OwnerDetail model) {
        DynamicObject object = this.loadAlbum(model);
        if (object == null) {
            model.setStatus(LoadState.LOAD_FAILED_LOCAL);
            return 0;
        }
        TagCache tagCache = model.objectCache;
        // A null from copyAsEncryptedBook ends the load with 0 and leaves the status unchanged.
        if (bookAccessor.getBook().copyAsEncryptedBook() == null) {
            return 0;
        }
        Map<YoClass, List<DynamicObject>> counts = this.collectGroupsByName(model, bookAccessor, object, tagCache);

        return model.getSameDay().updateObjects(counts);
    }

    /**
     * Collects same-day objects with a filter that rejects the object's own class code and any
     * descriptor that is not a YoClass. Keeps only the class-keyed lists and collects the
     * references of every object in them into tagCache.
     */
    @NonNull
    public Map<YoClass, List<DynamicObject>> collectGroupsByName(@NonNull TagCacheProvider provider, @NonNull BookAccessor bookAccessor, @NonNull DynamicObject object, @NonNull TagCache tagCache) {
        final String code = object.getObject().getEntity().getCode();
        Map<TypeDescriptor, List<? extends MutableObjectHolder>> count = this.collectSameDay(bookAccessor, object, tagCache, new DetailFilter() {
            @Override
            public boolean accept(@NonNull TypeDescriptor descriptor) {
                if (ObjectUtils.equalsLoosely(descriptor.getCode(), code)) {
                    return false;
                }
                return YoClass.class.isInstance(descriptor);
            }
        });

        // A LinkedHashMap keeps the order collectSameDay produced, which follows the root node's
        // class list.
        Map<YoClass, List<DynamicObject>> dtoCount = new LinkedHashMap<>();
        for (Map.Entry<TypeDescriptor, List<? extends MutableObjectHolder>> entry : count.entrySet()) {
            if (YoClass.class.isInstance(entry.getKey())) {
                // Lists under class keys come from per-class object queries, so the raw cast to a
                // DynamicObject list holds for them.
                dtoCount.put((YoClass) entry.getKey(), (List) entry.getValue());
            }
        }
        for (List<DynamicObject> dtoCmp : dtoCount.values()) {
            for (DynamicObject dto : dtoCmp) {
                this.collectReferences(provider, bookAccessor.getBookConfig(), dto, tagCache);
            }
        }

        return dtoCount;
    }

    /**
     * Takes the position straight from a LocationSource. Otherwise it parses the entity's
     * "Position" addon. If neither applies, the position stays null and both nearby searches
     * return empty results.
     */
    public Map<TypeDescriptor, List<? extends MutableObjectHolder>> collectNearbyByObject(@NonNull BookAccessor bookAccessor, @NonNull MutableObjectHolder obj, @NonNull TagCache tagCache, double distance) {
        Position3D position = null;
        if (LocationSource.class.isInstance(obj)) {
            position = ((LocationSource) obj).getPosition();
        }
        else if (DynamicObject.class.isInstance(obj)) {
            // Assumes the entity is a YoClass and that the addon named "Position" is a
            // PositionAddon.
            PositionAddon addon = (PositionAddon) ((YoClass) obj.getObject().getEntity()).findAddon("Position");
            if (addon != null) {
                position = addon.parse((DynamicObject) obj);
            }
        }

        return collectNearby(bookAccessor, tagCache, position, distance);
    }

    /**
     * collect nearby photos and markers around the position provided.<br>
     * photos are stored under the {@link ObjectType#PHOTO} key, markers under their {@link YoClass}.
     *
     * @param bookAccessor where to find data
     * @param tagCache     tag cache
     * @param position     search centre, nullable
     * @param distance     search range
     * @return found elements
     */
    public Map<TypeDescriptor, List<? extends MutableObjectHolder>> collectNearby(@NonNull BookAccessor bookAccessor, @NonNull TagCache tagCache, @Nullable Position3D position, double distance) {
        // Photos and albums are searched separately with the same centre and distance; each search
        // returns empty for a null or null-valued position.
        List<PhotoBookItem> photos = findPhotosNear(bookAccessor, position, distance);
        Map<YoClass, List<DynamicObject>> albums = collectNearbyAlbums(bookAccessor, tagCache, (GeoPoint2) position, distance);
        Map<TypeDescriptor, List<? extends MutableObjectHolder>> ret = new HashMap<>();
        // Photos sit under ObjectType.PHOTO and the albums are then merged in under their own
        // classes.
        ret.put(ObjectType.PHOTO, photos);
        ret.putAll(albums);
        return ret;
    }

    /**
     * Returns an empty list for a missing or null position. Otherwise it queries the photo table
     * once per bound and appends the results. All four comparisons are strict, so a photo lying
     * exactly on a bound edge is not returned.
     */
    public List<PhotoBookItem> findPhotosNear(@NonNull BookAccessor bookAccessor, @Nullable GeoPoint2 p2, double distance) {
        ArrayList<PhotoBookItem> photos = new ArrayList<>();
        if (p2 == null || Position3D.isNull(p2)) {
            return photos;
        }
        PhotoTableManager tableManager = bookAccessor.getBookConfig().getTable(PhotoTableManager.class);
        List<MapBound> mapBounds = MapBound.splitAntimeridian(p2, distance);
        for (MapBound bound : mapBounds) {
            List<PhotoBookItem> boundItems = tableManager.listWhere(new WhereClause(tableManager.table)
                    .addCondition(PhotoTable.locLon, Operator.LARGER, bound.getXMin())
                    .addCondition(PhotoTable.locLon, Operator.SMALLER, bound.getXMax())
                    .addCondition(PhotoTable.locLat, Operator.LARGER, bound.getYMin())
                    .addCondition(PhotoTable.locLat, Operator.SMALLER, bound.getYMax()));
            CollectionUtils.addCollectionItems(photos, boundItems);
        }
        return photos;
    }

    /**
     * Returns an empty map for a missing or null position. Otherwise it queries albums once per
     * bound and appends each class's results to that class's list in the combined map.
     */
    public Map<YoClass, List<DynamicObject>> collectNearbyAlbums(@NonNull BookAccessor bookAccessor, @NonNull TagCache tagCache, @Nullable GeoPoint2 p2, double distance) {
        Map<YoClass, List<DynamicObject>> count = new HashMap<>();
        if (p2 == null || Position2D.isNull(p2)) {
            return count;
        }
        List<MapBound> mapBounds = MapBound.splitAntimeridian(p2, distance);
        for (MapBound bound : mapBounds) {
            Map<YoClass, List<DynamicObject>> items = queryAlbumsInBounds(bookAccessor, tagCache,
                    bound.getXMin(), bound.getXMax(), bound.getYMin(), bound.getYMax());
            for (Map.Entry<YoClass, List<DynamicObject>> entry : items.entrySet()) {
                CollectionUtils.addAllToList(count, entry.getKey(), entry.getValue());
            }
        }
        return count;
    }

    /**
     * For each root class that has a "Position" addon, it queries objects whose loc_lon and
     * loc_lat lie strictly inside the box. Each result is registered in tagCache under its object
     * url. The class is mapped to its list, which may be empty. Classes without the addon get no
     * entry.
     */
    public Map<YoClass, List<DynamicObject>> queryAlbumsInBounds(@NonNull BookAccessor bookAccessor, @NonNull TagCache tagCache, double lonMin, double lonMax, double latMin, double latMax) {
        Map<YoClass, List<DynamicObject>> items = new HashMap<>();
        YoObjectHelper helper = bookAccessor.getBookConfig().getCache();
        EncryptedBook book = bookAccessor.getBook();
        List<YoClass> classes = bookAccessor.getRootNode().getClasses();
        AttributeFilter afLonMin = new AttributeFilter("loc_lon", Operator.LARGER, lonMin);
        AttributeFilter afLonMax = new AttributeFilter("loc_lon", Operator.SMALLER, lonMax);
        AttributeFilter afLatMin = new AttributeFilter("loc_lat", Operator.LARGER, latMin);
        AttributeFilter afLatMax = new AttributeFilter("loc_lat", Operator.SMALLER, latMax);
        for (YoClass clazz : classes) {
            PositionAddon addon = (PositionAddon) clazz.findAddon("Position");
            if (addon == null) {
                continue;
            }
            List<DynamicObject> albums = helper.queryObjects(clazz, addon, afLonMin, afLonMax, afLatMin,
                    afLatMax);
            for (DynamicObject album : albums) {
                tagCache.putTag(UrlUtil.buildObjectUrl(book, album), album);
            }
            items.put(clazz, albums);
        }

        return items;
    }

    /**
     * collect markers near the overall bounds of the geometry collection provided.
     *
     * @param photos  photos to include in the bounds
     * @param markers album markers to include in the bounds
     * @param routes  track routes to include in the bounds
     */
    @NonNull
    public Map<YoClass, List<DynamicObject>> collectNearbyAround(@NonNull BookAccessor bookAccessor, @NonNull TagCache tagCache, @Nullable List<PhotoBookItem> photos,
                                                                 @Nullable Map<YoClass, List<DynamicObject>> markers, @Nullable List<TrackData> routes) {
        MapBoundBuilder builder = new MapBoundBuilder();
        if (!CollectionUtils.isEmpty(routes)) {
            for (TrackData route : routes) {
                // Routes with fewer than two points are left out of the bound.
                if (route.length < 2) {
                    continue;
                }
                builder.includeCoordinates(route);
            }
        }
        if (!CollectionUtils.isEmpty(photos)) {
            for (PhotoBookItem photo : photos) {
                Position3D position = photo.getPosition();
                // Photos and markers with a null position do not widen the bound.
                if (Position2D.isNull(position)) {
                    continue;
                }
                builder.expand(position);
            }
        }
        if (!CollectionUtils.isEmpty(markers)) {
            for (List<DynamicObject> objects : markers.values()) {
                for (DynamicObject obj : objects) {
                    YoClass objClazz = obj.getObject().getEntity();
                    PositionAddon addon = (PositionAddon) objClazz.findAddon("Position");
                    if (addon == null) {
                        continue;
                    }
                    Position3D position = addon.parse(obj);
                    if (Position2D.isNull(position)) {
                        continue;
                    }
                    builder.expand(position);
                }
            }
        }
        // If no route, photo or marker added a coordinate, nothing is searched and an empty map is
        // returned.
        if (!builder.isDirty()) {
            return new HashMap<>();
        }
        MapBound bound = builder.build();
        // The radius is half the larger of the bound's width and height, in the bound's own units.
        // For example, x from 10 to 14 and y from 50 to 51 gives max(4, 1) / 2 = 2.
        double spanKm = Math.max(bound.getMaxX() - bound.getMinX(), bound.getMaxY() - bound.getMinY()) / 2;

        return this.collectNearbyAlbums(bookAccessor, tagCache, (GeoPoint2) bound.getCenter(), spanKm);
    }

    /**
     * Photos use their source's time. Dynamic objects use the entity's "Time" addon. Anything
     * else, including an object with no such addon, gives 0, which collectSameDay treats as having
     * no date.
     */
    public long getTimestamp(@NonNull MutableObjectHolder holder) {
        if (PhotoBookItem.class.isInstance(holder)) {
            return ((PhotoBookItem) holder).getSource().getTime();
        } else if (DynamicObject.class.isInstance(holder)) {
            DynamicObject object = (DynamicObject) holder;
            TimeAddon timeAddon = (TimeAddon) object.getObject().getEntity().findAddon("Time");
            if (timeAddon != null) {
                return timeAddon.readTime(object);
            }
        }
        return 0;
    }

    /**
     * Returns photos whose locTime lies strictly between truncDay and truncDay plus 86400000 ms
     * (one day). For truncDay 0 that is the open range (0, 86400000), so a photo stamped exactly
     * at 0 is excluded.
     */
    @NonNull
    public List<PhotoBookItem> findPhotosOnDay(@NonNull BookAccessor bookAccessor, final long truncDay) {
        PhotoTableManager manager = bookAccessor.getBookConfig().getTable(PhotoTableManager.class);

        return manager.listWhere(new WhereClause(manager.table)
                .addCondition(PhotoTable.locTime, Operator.LARGER, truncDay)
                .addCondition(PhotoTable.locTime, Operator.SMALLER, truncDay + 86400000L));
    }

    /**
     * With no filter given, only the object's own class code is rejected. An object without a
     * positive timestamp yields an empty map. Otherwise it collects the day's photos, if the
     * filter accepts the photo type, and the day's objects of each accepted root class that has a
     * "Time" addon. Each item found is registered in tagCache under its url.
     */
    @NonNull
    public Map<TypeDescriptor, List<? extends MutableObjectHolder>> collectSameDay(@NonNull BookAccessor bookAccessor, @NonNull MutableObjectHolder obj, @NonNull TagCache tagCache, @Nullable DetailFilter checker) {
        final String objCode = obj.getObject().getEntity().getCode();
        if (checker == null) {
            checker = new DetailFilter() {
                @Override
                public boolean accept(@NonNull TypeDescriptor descriptor) {
                    return !ObjectUtils.equalsLoosely(descriptor.getCode(), objCode);
                }
            };
        }
        Map<TypeDescriptor, List<? extends MutableObjectHolder>> counts = new LinkedHashMap<>();
        BookContext bookContext = bookAccessor.getBookConfig();
        EncryptedBook book = bookAccessor.getBook();
        YoObjectHelper helper = bookContext.getCache();
        long timestamp = getTimestamp(obj);
        if (timestamp <= 0) {
            return counts;
        }
        // The timestamp is cut to the start of its day, and that day start drives both the photo
        // range and the class range.
        long dayTimestamp = TimeUtil.truncateToDay(timestamp);
        String timeBegin = IsoTimeFormats.formatUtcByFlags(dayTimestamp, true, true);
        // The class range runs from the day start to one day later, formatted as UTC ISO strings
        // for the datetime attribute filters.
        String timeEnd = IsoTimeFormats.formatUtcByFlags(dayTimestamp + 86400000L, true, true);
        // Photos are matched on the numeric time, excluding the day start. Classes below match
        // their ISO strings inclusive of the day start and exclusive of the end.
        if (checker.accept(ObjectType.PHOTO)) {
            List<PhotoBookItem> photos = this.findPhotosOnDay(bookAccessor, dayTimestamp);
            for (PhotoBookItem photoItem : photos) {
                tagCache.putTag(UrlUtil.buildObjectUrl(photoItem), photoItem);
            }
            counts.put(ObjectType.PHOTO, CollectionUtils.copyAs(photos, MutableObjectHolder.class));
        }
        List<YoClass> baseClasses = bookAccessor.getRootNode().getClasses();
        for (YoClass clazz : baseClasses) {
            if (!checker.accept(clazz)) {
                continue;
            }
            TimeAddon addon = (TimeAddon) clazz.findAddon("Time");
            if (addon == null) {
                continue;
            }
            List<DynamicObject> albums = helper.queryObjects(clazz, addon, new AttributeFilter(addon.getDatetimeAttr(), Operator.LARGER_OR_EQUAL, timeBegin), new AttributeFilter(addon.getDatetimeAttr(), Operator.SMALLER, timeEnd));
            // An accepted class with a "Time" addon gets an entry even when no object matched.
            counts.put(clazz, CollectionUtils.copyAs(albums, MutableObjectHolder.class));

            for (DynamicObject album : albums) {
                tagCache.putTag(UrlUtil.buildObjectUrl(book, album), album);
            }
        }

        if (CollectionUtils.isEmpty(counts)) {
            return counts;
        }
        return counts;
    }

    /**
     * Returns an empty list for a null position. Otherwise it fetches routes with an empty search
     * text and an empty id array and builds a square search box of ±distance in coordinate units.
     * Each route's box covers only its begin and end locations. Routes whose box intersects the
     * search box have their points loaded with queryPoints and are added.
     */
    @NonNull
    public List<TrackData> findTracksNear(@NonNull BookAccessor bookAccessor, @NonNull GeoPoint2 position, double distance) {
        List<TrackData> entities = new ArrayList<>();
        if (Position2D.isNull(position)) {
            return entities;
        }
        TrackObjTableManager trackObjManager = bookAccessor.getBookConfig().getTable(TrackObjTableManager.class);
        List<NewRoute> t2List = trackObjManager.search("", new long[0]);
        if (!CollectionUtils.isEmpty(t2List)) {
            // For example, longitude 10, latitude 50 and distance 0.5 give a box from 9.5 to 10.5
            // and from 49.5 to 50.5.
            Bound3D searchBound = new MapBoundBuilder()
                    .includeLonLat(position.getLongitude() - distance, position.getLatitude() - distance)
                    .includeLonLat(position.getLongitude() + distance, position.getLatitude() + distance)
                    .build();
            TrackDataTableManager trackDataManager = bookAccessor.getBookConfig().getTable(TrackDataTableManager.class);
            for (NewRoute t2 : t2List) {
                Bound3D t2Bound = new MapBoundBuilder()
                        .expand(t2.getBeginLocation())
                        .expand(t2.getEndLocation())
                        .build();

                if (searchBound.intersects(t2Bound)) {
                    TrackData entity = trackDataManager.queryPoints(false, 0.0F, t2);
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * Decides for each type descriptor, the photo type or a class, whether collectSameDay queries
     * and returns it.
     */
    public interface DetailFilter {

        boolean accept(@NonNull TypeDescriptor descriptor);
    }
}
