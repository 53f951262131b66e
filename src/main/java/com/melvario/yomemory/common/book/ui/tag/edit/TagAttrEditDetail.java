/*
 * Editable owner detail for the tag editor, built either from a URI or from explicit owner, cache,
 * photo, route, track and same-day data. fromUri falls back to an empty editable model unless the
 * URI model is still waiting to load. copy() rebuilds an instance from the current getters so each
 * editor tab can hold its own. A map of nearby objects, keyed by type descriptor, is filled
 * through addNearbyObjects.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.day.SameDayObjects;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;

public class TagAttrEditDetail extends OwnerDetail.EditableOwnerDetail {

    /**
     * Keyed by type descriptor in insertion order; it starts empty and is not carried over by
     * copy().
     */
    @NonNull
    private final LinkedHashMap<TypeDescriptor, List>
        nearbyObjects = new LinkedHashMap<>();

    /**
     * Used only by fromUri, to wrap a detail model that is already built.
     */
    private TagAttrEditDetail(
        @NonNull
        final TagDetailModel detailModel, @NonNull
        final TagCache objectCache) {
        super(detailModel, objectCache);
    }

    public TagAttrEditDetail(final boolean uninstall, final long id, @NonNull
    final DynamicObject owner,
        @NonNull
        final TagCache objectCache,
        @NonNull
        final Map<YoClass, List<DynamicObject>> yobjectOwner,
        @Nullable
        final List<PhotoBookItem> photoOwner,
        @Nullable
        final GpsDataPlug.RouteDataPlug routeData, @Nullable
        final GpsDataPlug.TrackDataPlug trackData,
        @Nullable
        final SameDayObjects sameDay) {
        super(uninstall, id, owner, objectCache, yobjectOwner, photoOwner, routeData, trackData,
            sameDay);
    }

    @NonNull
    public static TagAttrEditDetail fromUri(
        @Nullable
        final Uri uri, @NonNull
        final TagCache objectCache) {
        final TagDetailModel detailModel = TagDetailModel.fromUri(true, uri, objectCache);
        // Any state other than NEED_LOAD on the URI model makes the result wrap a fresh empty
        // editable model instead, so callers always get a non-null detail.
        if (Model.LoadState.NEED_LOAD != detailModel.getStatus()) {
            return new TagAttrEditDetail(TagDetailModel.createEmpty(true, objectCache), objectCache);
        }
        return new TagAttrEditDetail(detailModel, objectCache);
    }

    public TagAttrEditDetail copy() {
        // The copy always passes true as the first argument, whatever the source instance was
        // built with.
        return new TagAttrEditDetail(true, getBookId(), getObject(), objectCache, getYobjectOwner(),
            getPhotoOwner(), getRoute(), getTrackOptions(), getSameDay());
    }

    void addNearbyObjects(
        @NonNull
        final Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> objectMap) {
        // putAll replaces the list of a descriptor already present; new descriptors keep the order
        // they were added in.
        nearbyObjects.putAll(objectMap);
    }
}
