/*
 * Shows the location of one book object on a map. loadData resolves the object that the model's
 * plug refers to from the book configuration, sets the model to NORMAL or INVALID and notifies.
 * showObjectLocation then replaces the map's layers with a single marker for the object and
 * centres the camera on it. The three factory methods all build the model through
 * createViewerModel, so the model type is chosen in one place.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.marker.ItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;

/**
 * Position viewer bound to a book. The model is always a YoPositionViewerModel, which the casts in
 * getBookId, getBook, loadData and showObjectLocation rely on.
 */
public class YoPositionViewerPage extends PositionViewerPage implements BookScreen {

    @Override
    @NonNull
    public StatefulModel createModel(Uri params) {
        return createViewerModel(params);
    }

    @Override
    @NonNull
    public PositionPage createPageModel(Uri params) {
        return createViewerModel(params);
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    @Override
    public long getBookId() {
        return ((YoPositionViewerModel) getModel()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return ((YoPositionViewerModel) getModel()).getBook();
    }

    @Override
    public PositionViewerView<YoPositionViewerModel> createView() {
        return new PositionViewerView<>(this);
    }

    @NonNull
    public YoPositionViewerModel createViewerModel(Uri params) {
        return new YoPositionViewerModel(params);
    }

    @Override
    protected void loadData() {
        setAnimationEnabled(false);
        final YoPositionViewerModel model = (YoPositionViewerModel) getModel();
        final BookAccessor book = getBook();
        // The target object is looked up only once; later loads reuse the object already set on
        // the plug.
        if (model.getYoPlug().getTargetObject() == null) {
            MutableObject.MutableObjectHolder object = book.getBookConfig().find(model.getYoPlug());
            // With no match in the book configuration, the model becomes INVALID and listeners are
            // notified, and the map is not touched.
            if (object == null) {
                model.setStatus(Model.LoadState.INVALID);
                notifyChange("loadData().getObject");
                return;
            }

            model.getYoPlug().setTargetObject(object);
        }
        model.setStatus(Model.LoadState.NORMAL);
        showObjectLocation();
        notifyChange("loadData");
    }

    @Override
    protected void showObjectLocation() {
        // The host activity is needed to render the marker icon; without one, nothing is drawn.
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        final YoPositionViewerModel model = (YoPositionViewerModel) getModel();
        final Position3D location = model.getOwner();
        // An empty location is logged and skipped, which leaves the map's current layers in place.
        if (ProviderLocation.isEmpty(location)) {
            LogUtil.warn(getPageName(), "object location is invalid", null);
            return;
        }

        final MapTangramModel mapModel = mapFragment.getModel();
        final MarkerLayerItem marker;
        // a detailed item marker is drawn for dynamic objects
        if (DynamicObject.class.isInstance(model.getYoPlug().getTargetObject())) {
            final DynamicObject object = (DynamicObject) model.getYoPlug().getTargetObject();
            final CachedRenderer renderer = model.getBook().getCache().findRendererFor(RendererType.MARKER, object.getObject().getEntity());
            final DrawableDescriptor icon = renderer == null ? PositionLayerItem.createDefaultIcon()
                    : renderer.buildMarker(activity, model.getBook(), object, null, null);
            marker = new ItemMarker(model.getBookData(), object, location, icon, true);
        } else {
            marker = new PositionLayerItem.Builder().setPosition(location).build();
        }

        final MapBound.MapBoundBuilder boundBuilder = new MapBound.MapBoundBuilder();
        boundBuilder.includeMarker(marker);

        // Layers are cleared first, so this marker is the only one shown.
        mapModel.clearLayers();
        mapModel.setLayers(EntityLayer.createLayer(marker));

        final MapUpdate.MapUpdateBuilder updateBuilder = new MapUpdate.MapUpdateBuilder();
        // Centres on the object at zoom 10 with zero animation duration, so the camera jumps there
        // directly.
        updateBuilder.setCenter(location).setZoom(10f).setAnimateDuration(0);
        mapModel.setCameraUpdate(updateBuilder.build());
    }

    @NonNull
    @Override
    public String getPageName() {
        // Also used as the log tag in showObjectLocation.
        return "YoPositionViewer";
    }
}
