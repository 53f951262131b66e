/*
 * Map view of one route. It loads the route's points from the route data table, and the route
 * object table is its edit source. loadData reports a failed load when the target route is
 * missing. When the model has no points yet, it builds the track from the route's begin and end
 * times, then calls scheduleEvent to draw. scheduleEvent marks routes with fewer than two points
 * as EMPTY. Otherwise it replaces the map layers with one route layer and fits the camera to a
 * bound made from three sample points. The toolbar shows a generic route map title unless the
 * model is loaded and not in inner-show mode.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.ui.gps.AbstractGpsObjPage;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;

import java.util.List;

public class RouteMapPage extends AbstractGpsObjPage {
    /**
     * Created in createPlugins and used by scheduleEvent, so it is null until the plugins have
     * been built.
     */
    protected MapTangramFragment mapBox;

    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createRouteModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createMapController();
    }

    @Override
    @NonNull
    public GpsDataAccess getPointSource() {
        return getRouteStore();
    }

    @Override
    @NonNull
    public TrackTableManager<?, ?> getEditSource() {
        return getBook().getBookConfig().getTable(RouteObjTableManager.class);
    }

    @NonNull
    public RouteDataTableManager getRouteStore() {
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    @NonNull
    public RouteEditModel createRouteModel(final Uri uri) {
        return new RouteEditModel(uri);
    }

    public RouteMapView createMapController() {
        return new RouteMapView(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Builds no menu items; it only sets the title through releaseView.
        releaseView();
        return true;
    }

    void releaseView() {
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) { return; }
        final RouteEditModel model =
                (RouteEditModel) getControllerModel();

        // Falls back to the generic title while the model is not in the NORMAL state or is in
        // inner-show mode. The route name is read only when the model is NORMAL and not in that
        // mode.
        if (Model.LoadState.NORMAL != model.getStatus() || model
                .isInnerShow()) {
            toolbar.setTitle(R.string.ui_route_map);
        } else {
            toolbar.setTitle(((RouteEditModel) getControllerModel()).getTargetInfo()
                    .getName());
        }
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        // mapBox must be assigned before the scheduleEvent call below, because scheduleEvent reads
        // its model.
        mapBox = new MapTangramFragment(this, R.id.route_map_box);
        plugins.add(mapBox);
        // If the model is already loaded when the plugins are built, draw now; otherwise loadData
        // draws once loading ends.
        if (Model.LoadState.NORMAL == ((RouteEditModel) getControllerModel()).getStatus()) {
            scheduleEvent();
        }
        return plugins;
    }

    @Override
    protected void loadData() {
        super.loadData();
        final RouteEditModel model = (RouteEditModel) getControllerModel();
        final GpsItem point = model.getTargetInfo();
        // A missing target route ends loading as LOAD_FAILED_LOCAL, and the view is notified
        // without any drawing.
        if (point == null) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }
        // Builds the track only when the model holds no points. It passes the route's begin and
        // end location times, so points already set on the model are kept.
        if (model.getRoute().getData().length <= 0) {
            final TrackData data = getRouteStore()
                    .buildTrack(true, 0.0F, point.getBeginLocation().getTime(), point.getEndLocation()
                            .getTime());
            model.getRoute().setData(data);
        }
        // NORMAL is set here first, but scheduleEvent may change it to EMPTY when the track has
        // fewer than two points.
        model.setStatus(Model.LoadState.NORMAL);
        scheduleEvent();
        notifyChange("loadData");
    }

    private void scheduleEvent() {
        final RouteEditModel model = (RouteEditModel) getControllerModel();
        final TrackData data = model.getRoute().getData();
        // Both TrackData.NULL and a track with fewer than two points give EMPTY, and the map is
        // left unchanged.
        if (TrackData.NULL == data) {
            model.setStatus(Model.LoadState.EMPTY);
            return;
        } else if (data.length < 2) {
            model.setStatus(Model.LoadState.EMPTY);
            return;
        }
        model.setStatus(Model.LoadState.NORMAL);
        final MapTangramModel mapModel = mapBox.getModel();
        // Old layers are cleared first so only this route's layer is shown.
        mapModel.clearLayers();

        // bound the camera by the first, last and middle points
        final MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();
        // The bound uses the points at indices 0, length - 1 and length / 2. For example, 5 points
        // use indices 0, 4 and 2; 2 points use 0, 1 and 1.
        builder.includePoint(data.getLongitude(0),
                data.getLatitude(0),
                data.getAltitude(0));
        builder.includePoint(data.getLongitude(data.length -1),
                data.getLatitude( data.length - 1),
                data.getAltitude( data.length - 1));
        builder.includePoint(data.getLongitude( data.length / 2),
                data.getLatitude( data.length / 2),
                data.getAltitude( data.length / 2));
        mapModel.setLayers(new LayerBase[]{EntityLayer.createLayer(
                new RouteLayer(data)
        )});
        // The camera update is built from the same bound, so the view fits those three points.
        mapBox.getModel().setCameraUpdate(new MapUpdate
                .MapUpdateBuilder()
                .setBound(builder.build())
                .build());
    }

    @Override
    @NonNull
    public String getPageName() {
        return "RouteViewer";
    }
}
