/*
 * Routes taps on map layer items to an action, through one shared instance with no state of its
 * own. A book marker opens its book activity: the book is editable when the calling page is a
 * Marker2, and otherwise it is opened by the book's sequence. A GPS track layer shows a toast with
 * its GPS name and description, or with its begin and end times; on a page whose model is in
 * inner-show mode, the layer is instead posted on the default EventBus as a TrackLayerItem.
 * handleTrackLayer and handleTrackLayerClick unwrap a TrackLayerItem and pass the wrapped layer to
 * the method that matches its type.
 */
package com.melvario.yomemory.common.book.ui;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;
import com.melvario.yomemory.common.map.layer.DataLayerItem;
import com.melvario.yomemory.common.map.layer.GpsTrackLayer;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import org.simple.eventbus.EventBus;
import org.melvario.app.YoActivity;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Marker2;
import org.melvario.ui.UiUtil;
import org.melvario.g.time.IsoTimeFormats;

@SuppressWarnings("WeakerAccess")
public class LayerActionHelper {
    /**
     * Created eagerly when the class loads; the class has no fields, so every caller shares this
     * one object.
     */
    private static final LayerActionHelper instance = new LayerActionHelper();

    private LayerActionHelper() {
    }

    public static LayerActionHelper getInstance() {
        return instance;
    }

    /**
     * Returns false without acting when the page has no host activity; otherwise it hands the
     * page's own activity to openBookLayerInActivity and returns that result.
     */
    public boolean openBookLayer(@NonNull final FragmentController page,
                                 @NonNull final MarkerLayerItem item) {
        final FragmentActivity activity = page.getHostActivity();
        if (null == activity) {
            return false;
        }
        return openBookLayerInActivity(page, activity, item);
    }

    public boolean openBookLayerInActivity(@Nullable final FragmentController page,
                                           @NonNull final Activity activity,
                                           @NonNull final MarkerLayerItem item) {
        // Edit mode holds only when the page is a Marker2; a null page gives false, because
        // isInstance(null) is false.
        final boolean isEditMode = Marker2.class.isInstance(page);
        // Only BookItemMarker items open anything; any other marker returns false at the end.
        if (BookItemMarker.class.isInstance(item)) {
            final BookItemMarker markerItem = (BookItemMarker) item;
            final EncryptedBook metaObj = markerItem.getBook();
            // The result is whatever startBookActivity returns; the marker's data is cast to
            // MutableObjectHolder before it is passed on.
            return BookNavigator.startBookActivity(page, activity, isEditMode ?
                    BookFactory.getEditableBook(metaObj) :
                    BookFactory.openBookContext(metaObj.getSequence()),
                    (MutableObject.MutableObjectHolder) markerItem.getData(), isEditMode, 0);
        }
        return false;
    }

    /**
     * Returns false only when the item is not a GpsTrackLayer. Every GpsTrackLayer returns true,
     * whether or not a toast was shown.
     */
    public boolean showLayerInfo(@Nullable final FragmentController page,
                                 @NonNull final Activity activity,
                                 @NonNull final StyledLayerItem item) {
        if (!GpsTrackLayer.class.isInstance(item)) {
            return false;
        }
        final GpsTrackLayer layer = (GpsTrackLayer) item;
        final TrackData trackData = layer.getData();
        final GpsItem markMeta = trackData.getGpsInfo();
        // GPS info takes precedence: when it exists, the begin and end times are never shown, even
        // for a TrackLayer.
        if (null != markMeta) {
            UiUtil.showToast(markMeta.getName() + '\n' + markMeta.getDesc());
        } else if (TrackLayer.class.isInstance(layer)) {
            // Builds two lines: the begin-time label followed by the formatted begin time, then
            // the end-time label followed by the formatted end time.
            UiUtil.showToast(
                    activity.getString(R.string.common_attribute_BeginTime) + IsoTimeFormats
                            .formatByFlags(trackData.beginTime, true, true) + '\n' + activity
                            .getString(R.string.common_attribute_EndTime) + IsoTimeFormats
                            .formatByFlags(trackData.endTime, true, true)
            );
        } else if (RouteLayer.class.isInstance(layer)) {
            // route layers show no extra info
        }
        return true;
    }

    /**
     * Non-GPS layers return false before the page model is read.
     */
    public boolean onLayerClicked(@NonNull final FragmentController page,
                                  @NonNull final StyledLayerItem item) {
        if (!GpsTrackLayer.class.isInstance(item)) {
            return false;
        }
        final GpsTrackLayer layer = (GpsTrackLayer) item;
        final TrackData trackData = layer.getData();
        // In inner-show mode the click is not handled here; it is wrapped and posted for an
        // EventBus subscriber, and the method returns true.
        if (page.getControllerModel().isInnerShow()) {
            EventBus.getDefault().post(new TrackLayerItem(layer));
        } else {
            final GpsItem markMeta = trackData.getGpsInfo();
            final Activity activity = page.getHostActivity();
            // A missing host activity still counts as handled, so the method returns true with no
            // toast.
            if (null == activity) {
                return true;
            }
            if (null != markMeta) {
                UiUtil.showToast(markMeta.getName() + '\n' + markMeta.getDesc());
            } else if (TrackLayer.class.isInstance(item)) {
                UiUtil.showToast(activity.getString(R.string.common_attribute_BeginTime) +
                        IsoTimeFormats.formatByFlags(trackData.beginTime, true, true) + '\n' +
                        activity.getString(R.string.common_attribute_EndTime) +
                        IsoTimeFormats.formatByFlags(trackData.endTime, true, true)
                );
                // Unlike showLayerInfo, this branch returns false even though a toast was shown.
                return false;
            } else if (RouteLayer.class.isInstance(layer)) {
                // route layers show no extra info
            } else {
                // Any GPS layer with no GPS info that is neither a TrackLayer nor a RouteLayer
                // returns false.
                return false;
            }
        }
        return true;
    }

    /**
     * Checks for a marker first, so a layer that is both a MarkerLayerItem and a StyledLayerItem
     * opens a book. A layer of neither type is ignored, and the results of both calls are dropped.
     */
    public void handleTrackLayer(@Nullable final FragmentController page,
                                 @NonNull final YoActivity activity,
                                 @NonNull final TrackLayerItem layerItem) {
        final DataLayerItem layer = layerItem.getLayerItem();
        if (MarkerLayerItem.class.isInstance(layer)) {
            openBookLayerInActivity(page, activity, (MarkerLayerItem) layer);
        } else if (StyledLayerItem.class.isInstance(layer)) {
            showLayerInfo(page, activity, (StyledLayerItem) layer);
        }
    }

    public void handleTrackLayerClick(@NonNull final FragmentController page,
                                      @NonNull final TrackLayerItem layerItem,
                                      final boolean filterByModel) {
        // With the flag set, an inner-show page ignores the item instead of passing it to
        // onLayerClicked, which in that mode would post it on the event bus again.
        if (filterByModel) {
            if (page.getControllerModel().isInnerShow()) {
                return;
            }
        }
        final DataLayerItem layer = layerItem.getLayerItem();
        if (MarkerLayerItem.class.isInstance(layer)) {
            openBookLayer(page, (MarkerLayerItem) layer);
        } else if (StyledLayerItem.class.isInstance(layer)) {
            onLayerClicked(page, (StyledLayerItem) layer);
        }
    }
}
