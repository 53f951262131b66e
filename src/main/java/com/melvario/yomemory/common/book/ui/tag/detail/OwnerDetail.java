/*
 * Keeps the owners of a tag detail on top of the TagDetailModel state: photo book items in a list,
 * and dynamic objects grouped by their entity class in a map that keeps insertion order. The
 * static create derives a model from a Uri and wraps it in the editable or plain subclass; the
 * other constructors take owners either as a ready map, stored as given, or as a flat list,
 * grouped one object at a time through addItem. Mutators update these collections and then call
 * markChanged. Getters return the live collections, so edits made through them skip markChanged.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.day.SameDayObjects;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;

/**
 * Every constructor is private, so only the nested subclasses below can extend this class.
 */
public abstract class OwnerDetail extends TagDetailModel {

	@NonNull
	private final List<PhotoBookItem> photoOwner = new ArrayList<>();
	/**
	 * Classes stay in the order they were first put; putting an existing class again replaces its
	 * list but keeps its position.
	 */
	@NonNull
	private final LinkedHashMap<YoClass, List<DynamicObject>> yobjectOwner = new LinkedHashMap<>();

	@NonNull
	public static OwnerDetail create(boolean editable, @Nullable Uri uri, @NonNull TagCache objectCache) {
		TagDetailModel model = fromUri(editable, uri, objectCache);
		// Any status other than NEED_LOAD becomes INVALID before the model is wrapped, so only a
		// model still waiting to load keeps its state.
		if (Model.LoadState.NEED_LOAD != model.getStatus()) {
			model.setStatus(Model.LoadState.INVALID);
		}
		// The flag picks the subclass: only the editable one carries a FlagPair.
		if (editable) {
			return new EditableOwnerDetail(model, objectCache);
		} else {
			return new PlainOwnerDetail(model, objectCache);
		}
	}

	private OwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject object, @NonNull TagCache objectCache,
	                    @Nullable Map<YoClass, List<DynamicObject>> owner, @Nullable List<PhotoBookItem> photos,
	                    @Nullable GpsDataPlug.RouteDataPlug routeData, @Nullable GpsDataPlug.TrackDataPlug trackData,
	                    @Nullable SameDayObjects sameDay) {
		super(editable, timestamp, object, objectCache, routeData, trackData, sameDay);
		// The photo list is refilled through resetWith rather than replaced, so the final field
		// keeps the same list instance.
		CollectionUtils.resetWith(photoOwner, photos);
		if (null != owner) {
			// putAll stores the caller's lists themselves, and unlike putItems it does not pass
			// them to the tag cache.
			yobjectOwner.putAll(owner);
		}
	}

	private OwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject object, @NonNull TagCache objectCache,
	                    @Nullable List<DynamicObject> owner, @Nullable List<PhotoBookItem> photos,
	                    @Nullable GpsDataPlug.RouteDataPlug routeData, @Nullable GpsDataPlug.TrackDataPlug trackData,
	                    @Nullable SameDayObjects sameDay) {
		super(editable, timestamp, object, objectCache, routeData, trackData, sameDay);
		CollectionUtils.resetWith(photoOwner, photos);
		if (null != owner) {
			// Each object is filed under its own entity class, so a list holding two classes
			// yields two map entries, and markChanged(2) runs once per object.
			for (DynamicObject one : owner) {
				addItem(one);
			}
		}
	}

	private OwnerDetail(@NonNull TagDetailModel detail, @NonNull TagCache objectCache) {
		super(detail, objectCache);
	}

	private OwnerDetail(@NonNull OwnerDetail detail) {
		super(detail);
		// The map copy shares its per-class lists with the source detail, so adding to one
		// detail's list also shows in the other.
		CollectionUtils.resetWith(photoOwner, detail.photoOwner);
		yobjectOwner.putAll(detail.yobjectOwner);
	}

	@NonNull
	public LinkedHashMap<YoClass, List<DynamicObject>> getYobjectOwner() {
		return yobjectOwner;
	}

	/**
	 * Clears all groups, then stores each entry through putItems, summing the list sizes. For
	 * example, a map with 3 objects under one class and 1 under another returns 4. A null or empty
	 * map still clears the groups and marks a change. A null list value fails at size().
	 */
	public int replaceOwners(Map<YoClass, List<DynamicObject>> owners) {
		yobjectOwner.clear();
		int itemCount = 0;
		if (!CollectionUtils.isEmpty(owners)) {
			for (Map.Entry<YoClass, List<DynamicObject>> entry : owners.entrySet()) {
				final List<DynamicObject> value = entry.getValue();
				itemCount += value.size();
				putItems(entry.getKey(), value);
			}
		}
		markChanged(-1);
		return itemCount;
	}

	@NonNull
	public Set<YoClass> getOwnerKeys() {
		// The key set is a live view, so removing a class here drops its group without a
		// markChanged call.
		return yobjectOwner.keySet();
	}

	@Nullable
	public List<DynamicObject> getItems(@NonNull YoClass objectClass) {
		return yobjectOwner.get(objectClass);
	}

	public void putItems(@NonNull YoClass objectClass, @NonNull List<DynamicObject> owner) {
		yobjectOwner.put(objectClass, owner);
		// The cache receives the same list that the map now holds, keyed by the encrypted book of
		// this detail.
		objectCache.putTags(getEncryptedBook(), owner);
		markChanged(-1);
	}

	public final void addItem(@NonNull DynamicObject one) {
		// The group key is the entity of the wrapped object; a class not yet present gets a new
		// list, appended after the existing classes.
		List<DynamicObject> list = yobjectOwner.get(one.getObject().getEntity());
		if (null == list) {
			list = new ArrayList<>();
			yobjectOwner.put(one.getObject().getEntity(), list);
		}
		list.add(one);
		markChanged(2);
	}

	@NonNull
	public List<PhotoBookItem> getPhotoOwner() {
		return photoOwner;
	}

	protected void setPhotoOwner(List<PhotoBookItem> photos) {
		// Unlike the constructors, this path marks the detail changed after refilling the photos.
		CollectionUtils.resetWith(photoOwner, photos);
		markChanged(-1);
	}

	public static class PlainOwnerDetail extends OwnerDetail {
		public PlainOwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject one, @NonNull TagCache tagCache,
		                        @Nullable Map<YoClass, List<DynamicObject>> owner, @Nullable List<PhotoBookItem> photos,
		                        @Nullable GpsDataPlug.RouteDataPlug routeData, @Nullable GpsDataPlug.TrackDataPlug trackData,
		                        @Nullable SameDayObjects sameDay) {
			super(editable, timestamp, one, tagCache, owner, photos, routeData, trackData, sameDay);
		}

		public PlainOwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject one, @NonNull TagCache tagCache,
		                        @Nullable List<DynamicObject> owner, @Nullable List<PhotoBookItem> photos,
		                        @Nullable GpsDataPlug.RouteDataPlug routeData, @Nullable GpsDataPlug.TrackDataPlug trackData,
		                        @Nullable SameDayObjects sameDay) {
			super(editable, timestamp, one, tagCache, owner, photos, routeData, trackData, sameDay);
		}

		protected PlainOwnerDetail(@NonNull TagDetailModel detail, @NonNull TagCache objectCache) {
			super(detail, objectCache);
		}

		protected PlainOwnerDetail(@NonNull OwnerDetail detail) {
			super(detail);
		}
	}

	public static class EditableOwnerDetail extends OwnerDetail implements Flagged {
		/**
		 * getFlags returns this same FlagPair every time, so flags set through it persist for the
		 * life of the detail.
		 */
		private final FlagPair editorModelPlug = new FlagPair();

		public EditableOwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject one,
		                           @NonNull TagCache tagCache, @Nullable Map<YoClass, List<DynamicObject>> owner,
		                           @Nullable List<PhotoBookItem> photos, @Nullable GpsDataPlug.RouteDataPlug routeData,
		                           @Nullable GpsDataPlug.TrackDataPlug trackData, @Nullable SameDayObjects sameDay) {
			super(editable, timestamp, one, tagCache, owner, photos, routeData, trackData, sameDay);
		}

		public EditableOwnerDetail(boolean editable, long timestamp, @NonNull DynamicObject one,
		                           @NonNull TagCache tagCache, @Nullable List<DynamicObject> owner,
		                           @Nullable List<PhotoBookItem> photos, @Nullable GpsDataPlug.RouteDataPlug routeData,
		                           @Nullable GpsDataPlug.TrackDataPlug trackData, @Nullable SameDayObjects sameDay) {
			super(editable, timestamp, one, tagCache, owner, photos, routeData, trackData, sameDay);
		}

		protected EditableOwnerDetail(@NonNull TagDetailModel detail, @NonNull TagCache objectCache) {
			super(detail, objectCache);
		}

		@Override
		public FlagPair getFlags() {
			return editorModelPlug;
		}
	}
}
