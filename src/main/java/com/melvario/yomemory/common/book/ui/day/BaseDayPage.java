/*
 * Holds the view-model state of one day page: tag data per photo, route and track GPS data,
 * same-day and bound objects, and a tag cache shared with copies. Setters and the inner route and
 * track plugs call markChanged with a one-letter flag, so listeners can tell which part changed.
 * SimpleDayPage starts empty from a page URI. EditableDayPage can also be built from already
 * loaded parts, and toEditable copies its own state into a fresh EditableDayPage that way. Both
 * constructors are private, so only classes nested in this one can extend it directly.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.PageController;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.route.RouteProvider;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagCacheOwner;
import com.melvario.yomemory.common.book.ui.tag.TagCacheProvider;
import com.melvario.yomemory.common.book.ui.tag.TagGroupCache;
import com.melvario.yomemory.common.book.ui.track.TrackProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.YoClass;
import org.melvario.model.DynamicObject;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.FlagPair;

public abstract class BaseDayPage<P extends BookPage> extends PageController<P>
        implements RouteProvider, TagCacheOwner, TagCacheProvider, TrackProvider {

    /**
     * Photo changed.
     */
    public static final int PHOTO_CHANGED_FLAG = 'P';
    /**
     * Route data changed.
     */
    public static final int ROUTE_CHANGED_FLAG = 'R';
    /**
     * Track data changed.
     */
    public static final int TRACK_CHANGED_FLAG = 'T';
    /**
     * Page date changed.
     */
    public static final int DATE_CHANGED_FLAG = 'D';
    /**
     * Page image file changed.
     */
    public static final int IMAGE_CHANGED_FLAG = 'I';

    /**
     * Returned by getCache; each constructor creates a new one, so a copy made by toEditable does
     * not carry over the source's attribute info.
     */
    @NonNull
    private final TagGroupCache yoAttrPlug;
    /**
     * Filled by DayPageLoader through setTagValue and grown on lookup by getTagValue;
     * package-private so toEditable can pass it to the copy constructor.
     */
    @NonNull
    final Map<PhotoBookItem, TaggedData<PhotoBookItem>> allTagValues =
            new HashMap<>();
    /**
     * Every page built by toEditable receives this same instance, and SameDayObjects.updateObjects
     * puts same-day objects' tags into it through getTagCache.
     */
    @NonNull
    public final TagCache objectCache;
    @NonNull
    final DayRoutePlug routeDataPlug;
    @NonNull
    final DayTrackPlug trackDataPlug;
    @NonNull
    final SameDayObjects sameDay;
    /**
     * Not final, because setSameBoundObjects swaps the whole map; the LinkedHashMap keeps the
     * order in which object classes were inserted.
     */
    @NonNull
    Map<YoClass, List<DynamicObject>> sameBoundObjects =
            new LinkedHashMap<>();

    /**
     * Builds an unloaded page: both plugs start from TrackData.NULL and all maps start empty.
     */
    private BaseDayPage(@Nullable final Uri pageId,
                        @NonNull final TagCache objectCache) {
        super(pageId);
        this.yoAttrPlug = new TagGroupCache();
        this.objectCache = objectCache;
        this.routeDataPlug = new DayRoutePlug();
        this.trackDataPlug = new DayTrackPlug();
        this.sameDay = new SameDayObjects(this, this);
    }

    /**
     * Builds a page from another page's loaded parts; SimpleDayPage and EditableDayPage reach it,
     * while toEditable passes a page's own fields into it.
     */
    private BaseDayPage(final boolean bindError,
                        final long bookId,
                        @NonNull final P page,
                        @NonNull final DocumentBook document,
                        @NonNull final TagCache objectCache,
                        @NonNull final TaggedData<P> taggedObject,
                        @NonNull final SameDayObjects sameDay,
                        @NonNull final Map<YoClass, List<DynamicObject>> sameBoundObjects,
                        @NonNull final Map<PhotoBookItem, TaggedData<PhotoBookItem>> allTags,
                        @NonNull final GpsDataPlug routeDataPlug,
                        @NonNull final GpsDataPlug trackDataPlug) {
        super(bindError, bookId, page, document, taggedObject);
        this.yoAttrPlug = new TagGroupCache();
        // Must be assigned before sameDay.updateObjects runs, because that call reaches this cache
        // through getTagCache to store tags.
        this.objectCache = objectCache;
        this.sameDay = new SameDayObjects(this, this);
        // The new plugs are inner instances of this page and start from the source plugs' current
        // data, so later setData calls mark this page changed, not the source.
        this.routeDataPlug = new DayRoutePlug(routeDataPlug.getData());
        this.trackDataPlug = new DayTrackPlug(trackDataPlug.getData());
        this.sameDay.updateObjects(sameDay.getSameDayObjects());
        // Copies the map so later replacement or edits of the source map do not reach this page;
        // the lists inside are still the same objects.
        this.sameBoundObjects = new LinkedHashMap<>(sameBoundObjects);
        this.allTagValues.putAll(allTags);
    }

    /**
     * @return tag object cache.
     */
    @NonNull
    @Override
    public TagCache getTagCache() {
        return objectCache;
    }

    /**
     * @return related object attribute info.
     */
    @Override
    public TagGroupCache getCache() {
        return yoAttrPlug;
    }

    /**
     * @return route plug
     */
    @NonNull
    @Override
    public GpsDataPlug.RouteDataPlug getRoute() {
        return routeDataPlug;
    }

    /**
     * @return track option plug
     */
    @NonNull
    @Override
    public GpsDataPlug.TrackDataPlug getTrackOptions() {
        return trackDataPlug;
    }

    @NonNull
    public SameDayObjects getSameDay() {
        return sameDay;
    }

    /**
     * Replaces any earlier data for the same photo and always raises PHOTO_CHANGED_FLAG, even when
     * the same data is set again.
     */
    public void setTagValue(@NonNull final PhotoBookItem photoKey,
                            @NonNull final TaggedData<PhotoBookItem> taggedData) {
        this.allTagValues.put(photoKey, taggedData);
        this.markChanged(PHOTO_CHANGED_FLAG);
    }

    @NonNull
    public TaggedData<PhotoBookItem> getTagValue(@NonNull final PhotoBookItem photoKey) {
        // On a miss, an empty TaggedData for the photo is created and stored, so the result is
        // never null; this path marks no change flag.
        TaggedData<PhotoBookItem> tagged = this.allTagValues.get(photoKey);
        if (tagged == null) {
            tagged = new TaggedData<>(photoKey);
            this.allTagValues.put(photoKey, tagged);
        }
        return tagged;
    }

    @NonNull
    public Map<YoClass, List<DynamicObject>> getSameBoundObjects() {
        return sameBoundObjects;
    }

    /**
     * Stores the given map itself, not a copy, and marks no change flag.
     */
    public void setSameBoundObjects(@NonNull final Map<YoClass, List<DynamicObject>> sameBoundObjects) {
        this.sameBoundObjects = sameBoundObjects;
    }

    /**
     * View model to load page and related objects.
     *
     * @param <P> page class
     */
    public static class SimpleDayPage<P extends BookPage>
            extends BaseDayPage<P> {

        public SimpleDayPage(@Nullable final Uri pageId,
                             @NonNull final TagCache objectAttributesCache) {
            super(pageId, objectAttributesCache);
        }

    }

    /**
     * Day page that also exposes a FlagPair through Flagged; its second constructor and toEditable
     * let a loaded page be duplicated with all its state.
     */
    public static class EditableDayPage<P extends BookPage>
            extends BaseDayPage<P>
            implements Flagged {

        private final FlagPair editorModelPlug = new FlagPair();

        public EditableDayPage(@Nullable final Uri pageId,
                               @NonNull final TagCache objectAttributesCache) {
            super(pageId, objectAttributesCache);
        }

        public EditableDayPage(final boolean bindError,
                               final long bookId,
                               @NonNull final P page,
                               @NonNull final DocumentBook document,
                               @NonNull final TagCache objectAttributesCache,
                               @NonNull final TaggedData<P> taggedObject,
                               @NonNull final SameDayObjects sameDay,
                               @NonNull final Map<YoClass, List<DynamicObject>> sameBoundObjects,
                               @NonNull final Map<PhotoBookItem, TaggedData<PhotoBookItem>> allTags,
                               @NonNull final GpsDataPlug routeDataPlug,
                               @NonNull final GpsDataPlug trackDataPlug) {
            super(bindError, bookId, page, document,
                    objectAttributesCache, taggedObject, sameDay,
                    sameBoundObjects, allTags, routeDataPlug, trackDataPlug);
        }

        @Override
        public FlagPair getFlags() {
            return editorModelPlug;
        }

        /**
         * Always passes true for bindError and hands over this page's cache, same-day objects,
         * bound objects, tag map and plugs; the copy constructor copies the maps and plug data,
         * but the cache is shared.
         */
        public EditableDayPage<P> toEditable() {
            final P page;
            page = getPage();
            return new EditableDayPage<>(
                    true, getBookId(), page, getDocument(),
                    objectCache, getObjectTagEntity(),
                    sameDay, sameBoundObjects, allTagValues,
                    routeDataPlug, trackDataPlug);
        }

    }

    /**
     * Route plug that turns a null setData into an empty track and raises ROUTE_CHANGED_FLAG on
     * the owning page after every set.
     */
    private class DayRoutePlug extends GpsDataPlug.RouteDataPlug {

        DayRoutePlug() {
            this(TrackData.NULL);
        }

        DayRoutePlug(@NonNull final TrackData data) {
            super(data);
        }

        @Override
        public void setData(final TrackData data) {
            // A null argument becomes new TrackData(0L, 0L) rather than TrackData.NULL, which only
            // the constructors use.
            super.setData(data == null ? new TrackData(0L, 0L) : data);
            BaseDayPage.this.markChanged(ROUTE_CHANGED_FLAG);
        }
    }

    /**
     * Same as DayRoutePlug for the track, raising TRACK_CHANGED_FLAG after every set.
     */
    private class DayTrackPlug extends GpsDataPlug.TrackDataPlug {

        DayTrackPlug() {
            this(TrackData.NULL);
        }

        DayTrackPlug(@NonNull final TrackData data) {
            super(data);
        }

        @Override
        public void setData(final TrackData data) {
            super.setData(data == null ? new TrackData(0L, 0L) : data);
            BaseDayPage.this.markChanged(TRACK_CHANGED_FLAG);
        }
    }

}
