/*
 * Holds the detail state of one tagged object: its class code and id, fixed at construction, the
 * loaded DynamicObject and document, and plugs for route, track, tag group and same-day data.
 * Models come from three places: fromUri, which parses the class code and id from a URI;
 * createEmpty, which makes an INVALID placeholder; or an already loaded object. Copy constructors
 * carry the same state into derived models. The object is filled in later through setObject, which
 * marks OBJECT_CHANGED_TAG, and getObject fails until then, while location and bound reads fall
 * back to NULL values. The view and editor subclasses differ only in that the editor carries a
 * flag pair.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.book.ui.day.SameDayObjects;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug.RouteDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug.TrackDataPlug;
import com.melvario.yomemory.common.book.ui.route.RouteProvider;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagCacheOwner;
import com.melvario.yomemory.common.book.ui.tag.TagCacheProvider;
import com.melvario.yomemory.common.book.ui.tag.TagGroupCache;
import com.melvario.yomemory.common.book.ui.track.TrackProvider;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.geom.Bound3D;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.Entity;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.YoClass;
import org.melvario.addon.BoundAddon;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.ObjectUtils;

/**
 * The data model for DynamicObject detail, it knows:
 * <ul>
 * <li>Id of the tag - primary key</li>
 * <li>Document of the tag</li>
 * </ul>
 */
public abstract class TagDetailModel extends BookDependentPageModel
        implements RouteProvider, TagCacheOwner, TagCacheProvider, TrackProvider, ObjectDescriptor {

    /** {@linkplain #getObject() object} was changed. */
    public static final int OBJECT_CHANGED_TAG = 1;
    public static final int REF_CHANGED_TAG = 2;

    /**
     * Class code of the tag, also returned by getType; it is empty for placeholders built by
     * createEmpty.
     */
    @NonNull
    private final String clazzCode;
    /**
     * Primary key of the tag; ObjectKey.ZERO_ID marks a placeholder with no tag, and fromUri never
     * builds a loadable model with it.
     */
    private final long id;

    /**
     * Public, so presenters read it directly; the two-argument copy constructor lets a caller put
     * a different cache in the copy.
     */
    @NonNull
    public final TagCache objectCache;

    @NonNull
    private final TagGroupCache yoAttrPlug = new TagGroupCache();

    /**
     * Each model owns its plugs; constructors hand the source plug to setData rather than storing
     * it in the field.
     */
    @NonNull
    private final RouteDataPlug route = new RouteDataPlug();
    @NonNull
    private final TrackDataPlug track = new TrackDataPlug();
    @NonNull
    private final SameDayObjects sameDay;

    /**
     * Null until a loaded object is given or set. While it is null, getObject throws and the
     * location, bound and sequence reads return fallback values.
     */
    @Nullable
    private DynamicObject object = null;

    @Nullable
    private DocumentBook document = null;

    /**
     * Construct from a page model, the class code and the id of the tag.
     */
    private TagDetailModel(
            @NonNull BookDependentPageModel model, @NonNull String clazzCode, final long id,
            @NonNull TagCache objectCache,
            @Nullable RouteDataPlug route, @Nullable TrackDataPlug track, @Nullable SameDayObjects sameDay) {
        // The object stays null here, so a model built this way cannot be read through getObject
        // until setObject runs.
        super(model);
        this.clazzCode = clazzCode;
        this.id = id;
        this.object = null;
        this.objectCache = objectCache;
        this.route.setData(route);
        this.track.setData(track);
        // Same-day data is rebuilt around this model and then filled from the given source, which
        // createEmpty and fromUri pass as null.
        this.sameDay = new SameDayObjects(this, this);
        this.sameDay.copyFrom(sameDay);
    }

    /**
     * Copy constructor.
     */
    protected TagDetailModel(@NonNull TagDetailModel src, @NonNull TagCache objectCache) {
        super(src);
        this.clazzCode = src.clazzCode;
        this.id = src.id;
        // The copy shares the source's DynamicObject reference, so changes made through either
        // model reach the same object.
        this.object = src.object;
        this.objectCache = objectCache;
        this.route.setData(src.route);
        this.track.setData(src.track);
        this.sameDay = new SameDayObjects(this, this);
        this.sameDay.copyFrom(src.sameDay);
    }

    /**
     * Construct directly from an object.
     */
    public TagDetailModel(
            boolean standalone, long bookId, @NonNull DynamicObject object,
            @NonNull TagCache objectCache,
            @Nullable RouteDataPlug route, @Nullable TrackDataPlug track, @Nullable SameDayObjects sameDay) {
        super(standalone, bookId);
        // Class code and id are read from the object itself, so they always match it.
        this.clazzCode = object.getObject().getEntity().getCode();
        this.id = object.getObject().getId();
        this.object = object;
        this.objectCache = objectCache;
        this.route.setData(route);
        this.track.setData(track);
        this.sameDay = new SameDayObjects(this, this);
        this.sameDay.copyFrom(sameDay);
    }

    /**
     * @param src original model.
     */
    protected TagDetailModel(@NonNull TagDetailModel src) {
        // Keeps the source's own tag cache.
        this(src, src.objectCache);
    }

    @NonNull
    protected static TagDetailModel createEmpty(boolean standalone, @NonNull TagCache objectCache) {
        final TagDetailModel result;
        if (standalone) {
            // The standalone flag only picks the editor subclass over the view subclass. Both
            // branches use a standalone page model with the default entity id, an empty class code
            // and ZERO_ID.
            result = new TagDetailEditorModel(new BookDependentPageModel(true, Entity.DEFAULT_ID), "",
                    ObjectKey.ZERO_ID, objectCache, null, null, null);
        } else {
            result = new TagDetailViewModel(new BookDependentPageModel(true, Entity.DEFAULT_ID), "",
                    ObjectKey.ZERO_ID, objectCache, null, null, null);
        }
        // INVALID tells callers such as TagDetailFlingModel.create that there is nothing to load.
        result.setStatus(LoadState.INVALID);
        return result;
    }

    @NonNull
    public static TagDetailModel fromUri(boolean standalone, @Nullable Uri uri, @NonNull TagCache objectCache) {
        // Each rejection below returns this same INVALID placeholder. Example: a loadable URI with
        // an object type and id=abc fails parseLong and yields the placeholder. The same URI with
        // id=42 yields a view model, or an editor model when standalone, with the type as class
        // code and id 42.
        final TagDetailModel empty = createEmpty(standalone, objectCache);
        final BookDependentPageModel model = new BookDependentPageModel(uri);
        // Only URIs that leave the page model needing a load go on to parsing.
        if (LoadState.NEED_LOAD != model.getStatus()) {
            return empty;
        }
        if (uri == null) {
            return empty;
        }
        final String type = UrlUtil.getObjectType(uri);
        if (ObjectUtils.isEmpty(type)) {
            return empty;
        }

        long id;
        final String objectIdStr = uri.getQueryParameter("id");
        if (ObjectUtils.isEmpty(objectIdStr)) {
            return empty;
        }
        try {
            id = Long.parseLong(objectIdStr);
        } catch (final NumberFormatException ignored) {
            return empty;
        }
        // An id equal to ZERO_ID is reserved for placeholders, so it is treated like a missing id.
        if (ObjectKey.ZERO_ID == id) {
            return empty;
        }
        if (standalone) {
            return new TagDetailEditorModel(model, type, id, objectCache, null, null, null);
        } else {
            return new TagDetailViewModel(model, type, id, objectCache, null, null, null);
        }
    }

    @NonNull
    public String getClazzCode() {
        return clazzCode;
    }

    @Override
    @NonNull
    public TagCache getTagCache() {
        return objectCache;
    }

    @Override
    @NonNull
    public String getType() {
        return clazzCode;
    }

    @Override
    public long getSequence() {
        // Falls back to the inherited DEFAULT_ID when no object is loaded.
        return null != object ? object.getObject().getSequence() : DEFAULT_ID;
    }

    @Override
    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public TagGroupCache getCache() {
        return yoAttrPlug;
    }

    @NonNull
    public DynamicObject getObject() {
        if (null == object) {
            throw new IllegalStateException("query data failed, cannot get object");
        }
        return object;
    }

    /**
     * Marking OBJECT_CHANGED_TAG lets listeners react to the new object; setDocument below marks
     * nothing.
     */
    protected void setObject(@NonNull final DynamicObject object) {
        this.object = object;
        markChanged(OBJECT_CHANGED_TAG);
    }

    @Nullable
    public DocumentBook getDocument() {
        return document;
    }

    /**
     * To set new document.
     */
    void setDocument(@Nullable final DocumentBook document) {
        this.document = document;
    }

    @NonNull
    public Position3D getLocation() {
        if (null == object) {
            return Position3D.NULL;
        }
        // The position is read through the entity's Position addon; with no object or no such
        // addon the result is Position3D.NULL.
        final PositionAddon addon = (PositionAddon) object.getObject().getEntity()
                .findAddon("Position");
        if (null != addon && PositionAddon.class.isInstance(addon)) {
            return addon.parse(object);
        }
        return Position3D.NULL;
    }

    public void setLocation(@NonNull Position3D position) {
        if (null == object) {
            return;
        }
        // Writes through the same Position addon; with no object or no addon the call does
        // nothing.
        final PositionAddon addon = (PositionAddon) object.getObject().getEntity()
                .findAddon("Position");
        if (null != addon && PositionAddon.class.isInstance(addon)) {
            addon.writeValue(object, position);
            return;
        }
    }

    @NonNull
    @Override
    public RouteDataPlug getRoute() {
        return route;
    }

    @NonNull
    @Override
    public TrackDataPlug getTrackOptions() {
        return track;
    }

    @NonNull
    public SameDayObjects getSameDay() {
        return sameDay;
    }

    @NonNull
    public Bound3D<Double> getBound() {
        if (null == object) {
            return Bound3D.NULL;
        }
        final BoundAddon addon = (BoundAddon) object.getObject().getEntity()
                .findAddon("Bound");
        if (null == addon) {
            return Bound3D.NULL;
        }
        final Bound3D<Double> value = addon.readBound(object);
        // A bound whose min corner or max corner has null coordinates counts as no bound at all.
        if (Position2D.isNullCoords(value.getXMin(), value.getYMin()) ||
                Position2D.isNullCoords(value.getXMax(), value.getYMax())) {
            return Bound3D.NULL;
        }
        return value;
    }

    /**
     * Read-only variant that adds nothing to the base model.
     */
    public static class TagDetailViewModel extends TagDetailModel {

        private TagDetailViewModel(
                @NonNull BookDependentPageModel emptyModel, @NonNull String clazzCode,
                long id, @NonNull TagCache objectCache,
                @Nullable RouteDataPlug route, @Nullable TrackDataPlug track, @Nullable SameDayObjects sameDay) {
            super(emptyModel, clazzCode, id, objectCache, route, track, sameDay);
        }
    }

    public static class TagDetailEditorModel extends TagDetailModel implements Flagged {
        /**
         * Flags owned by this editor model and exposed through Flagged.
         */
        private final FlagPair editorModelPlug = new FlagPair();

        private TagDetailEditorModel(
                @NonNull BookDependentPageModel model, @NonNull String clazzCode, long id,
                @NonNull TagCache objectCache,
                @Nullable RouteDataPlug route, @Nullable TrackDataPlug track, @Nullable SameDayObjects sameDay) {
            super(model, clazzCode, id, objectCache, route, track, sameDay);
        }

        /**
         * @param src original model.
         */
        protected TagDetailEditorModel(@NonNull TagDetailModel src) {
            super(src);
        }

        public TagDetailEditorModel(
                boolean standalone, long bookId, @NonNull DynamicObject object,
                @NonNull TagCache objectCache,
                @Nullable RouteDataPlug route, @Nullable TrackDataPlug track, @Nullable SameDayObjects sameDay) {
            super(standalone, bookId, object, objectCache, route, track, sameDay);
        }

        @Override
        public FlagPair getFlags() {
            return editorModelPlug;
        }
    }
}
