/*
 * Shows the track of one gps item on a map and lets the user move a recorded point or insert a new
 * one, then writes the change to the book's database. loadData builds a TrackData for the item's
 * time span, stores it in the model's gps data plug, and refreshLayers turns it into a route
 * layer, a marker per point and two reusable edit layers. Map events arrive through
 * WeakPageListener: a marker click starts an edit, a map touch while no mode runs starts an add,
 * and a drag end recomputes the point and redraws the short line through its neighbours. doSave
 * and doRemove run inside a BookContext transaction, then resetEdit clears the edit state and the
 * track is reloaded asynchronously.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditModel.RunMode;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.ItemFilter;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.ui.MapOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.geom.DrawUtils;
import org.melvario.location.GeoMath;
import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.location.TimedLocation;
import org.melvario.model.Pair;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;

import static com.melvario.yomemory.common.book.gps.LocationTable.LOC_ALT;
import static com.melvario.yomemory.common.book.gps.LocationTable.LOC_DIST;
import static com.melvario.yomemory.common.book.gps.LocationTable.LOC_LAT;
import static com.melvario.yomemory.common.book.gps.LocationTable.LOC_LON;
import static com.melvario.yomemory.common.book.gps.LocationTable.LOC_TIME;
import static com.melvario.yomemory.common.book.gps.LocationTable.SAMPLE_DIST;
import static org.melvario.model.MapEntry.of;

/**
 * Map view page that shows gps data. Used for viewing, editing gps data, and adding gps points.
 * <p>
 * User can edit, add and delete points on the shown track.
 * </p>
 *
 * @param <T> gps item type
 */
@SuppressWarnings("JavaDoc")
public abstract class GpsDataEditMapPage<T extends GpsItem> extends AbstractGpsObjEditPage {

    /**
     * map fragment showing the gps data
     */
    protected MapTangramFragment mapFragment;

    /**
     * The listener reaches this page only through a WeakReference, so the map fragment holding it
     * does not keep the page reachable; every callback returns early once the page has been
     * collected.
     */
    private final WeakPageListener listener = new WeakPageListener(this);
    /** selection filter of the gps data point layer */
    private final ItemFilter.SelectionFilter selectionFilter = new ItemFilter.SelectionFilter(true);
    /** for only accept data point on some zoom level */
    final ItemFilter.ScaleFilter scaleFilter = new ItemFilter.ScaleFilter(0f, 5000f);
    /** layer for adding / editing point */
    private final EntityLayer.NoClusterLayer noClusterLayer =
            EntityLayer.createNoClusterLayer();
    /** layer for the line through the edited point and its neighbours */
    private final EntityLayer.PolylineLayer polylineLayer =
            EntityLayer.createPolylineLayer();

    /** use to determine if first render */
    private boolean firstRender = true;

    /**
     * Returns whatever createEditModel builds; every method here casts getControllerModel() to
     * GpsDataEditModel, so an override of createEditModel must still return that type.
     */
    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createEditModel(uri);
    }

    /**
     * create model based on data
     *
     * @param uri model uri
     * @return model
     */
    @NonNull
    public GpsDataEditModel createEditModel(final Uri uri) {
        return new GpsDataEditModel<>(uri);
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {

        final List<ViewController<?, ?>> list = super.createPlugins();
        // mapFragment is assigned only here, so refreshLayers, clearEditLayers and resetEdit need
        // createPlugins to have run before they touch it.
        mapFragment = new MapTangramFragment(this, R.id.geo_data_edit_map_box);
        // The listener is registered before the fragment joins the plugin list, so no map event
        // can be delivered to the fragment without reaching this page.
        mapFragment.addListener(listener);
        list.add(mapFragment);

        return list;
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData() {

        // The parent looks the item up by the model's target id and stores it as target info; on a
        // miss or exception it only sets LOAD_FAILED_LOCAL, which the null check below detects.
        super.loadData();

        final GpsDataEditModel<T> model = (GpsDataEditModel<T>) getControllerModel();
        final T gps = model.getTargetInfo();

        if (null == gps) {
            model.setStatus(LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }

        // The track holds the points recorded between the item's begin and end location times; the
        // first two arguments are passed through as they stand.
        final TrackData trackData = getPointSource()
                .buildTrack(false, 0.0f,
                        gps.getBeginLocation()
                                .getTime(),
                        gps.getEndLocation()
                                .getTime());

        model.getGpsDataPlug()
                .setData(trackData);

        // NORMAL is set first, but refreshLayers replaces it with EMPTY when the track has fewer
        // than two points.
        model.setStatus(LoadState.NORMAL);

        refreshLayers();

        notifyChange("loadData");
    }

    @SuppressWarnings("unchecked")
    private void refreshLayers() {

        final GpsDataEditModel<T> model = (GpsDataEditModel<T>) getControllerModel();
        final TrackData trackData = model.getGpsDataPlug()
                .getData();

        // A NULL track or one with 0 or 1 points is shown as EMPTY, and the layers are left
        // untouched on this path because clearLayers is not reached.
        if (TrackData.NULL == trackData) {
            model.setStatus(LoadState.EMPTY);

        } else if (trackData.length < 2) {
            model.setStatus(LoadState.EMPTY);

        } else {

            model.setStatus(LoadState.NORMAL);

            final MapTangramModel modelMap = mapFragment.getModel();

            // Every reload rebuilds all layers, so a point added or removed by doSave or doRemove
            // shows up after loadDataAsync.
            modelMap.clearLayers();

            // The camera bounds use just three samples: the first, last and middle point, e.g.
            // indices 0, 4 and 2 for a 5-point track, so points elsewhere can fall outside the
            // initial view.
            final MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();

            builder.includePoint(trackData.getLongitude(0), trackData.getLatitude(0),
                    trackData.getAltitude(0));
            builder.includePoint(trackData.getLongitude(trackData.length - 1),
                    trackData.getLatitude(trackData.length - 1),
                    trackData.getAltitude(trackData.length - 1));
            builder.includePoint(trackData.getLongitude(trackData.length / 2),
                    trackData.getLatitude(trackData.length / 2),
                    trackData.getAltitude(trackData.length / 2));

            //add map base layer
            modelMap.setLayers(EntityLayer.createLayer(new RouteLayer(trackData)));

            // The two edit layers are long-lived fields; they are emptied and marked clean before
            // being re-added so no edit marker or line from before the reload survives.
            noClusterLayer.clearItems();
            noClusterLayer.markClean();
            modelMap.setLayers(noClusterLayer);

            polylineLayer.clearItems();
            polylineLayer.markClean();
            modelMap.setLayers(polylineLayer);

            //add gps data point
            final List<GpsPointOverlay> dataPoints = new ArrayList<>();
            // Each overlay is created with its position in trackData, and that index is what
            // handleLayerClick and startAddPoint read back to address the data.
            for (int id = 0; id < trackData.length; id++) {
                dataPoints.add(GpsPointOverlay.createFromEntry(id, trackData));
            }

            //add marker layer
            final EntityLayer.MarkerLayer markerLayer =
                    EntityLayer.createMarkerLayer(dataPoints);

            // scaleFilter also serves as the candidate list for startAddPoint, which only
            // considers the markers it currently accepts.
            markerLayer.setFilters(scaleFilter, selectionFilter);
            modelMap.setLayers(markerLayer);


            //first render: set the camera to the bounds of the track
            if (firstRender) {

                // The flag drops before the camera is set, so reloads after a save or remove keep
                // the user's current view and only re-run the scale check.
                firstRender = false;

                noClusterLayer.setFilters();
                // The edit marker layer gets a far higher z-index than the edit line layer set
                // below.
                noClusterLayer.setZIndex(88000000);

                polylineLayer.setFilters();
                polylineLayer.setZIndex(2000000);

                mapFragment.getModel()
                        .setCameraUpdate(
                                new MapUpdate.MapUpdateBuilder()
                                        .setBound(builder.build())
                                        .build());
            } else {
                //trigger scale check: in case map scale changed
                scaleFilter.accept(mapFragment.getMapStatus());
            }
        }
    }

    /**
     * User click on map, we handle differently, according to model status and the clicked item.
     * We might start editing point.
     *
     * @param item layerItem
     */
    private boolean handleLayerClick(final MarkerLayerItem item) {

        // Clicks on the add or split marker return false, unhandled; any other item is consumed,
        // and while ADD or EDIT runs it is ignored so only one change is in progress at a time.
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();

        if (!AddMarkerLayer.class.isInstance(item) && !SplitMarkerLayer.class.isInstance(item)) {
            if (RunMode.ADD == model.getRunMode()) {
                return true;

            } else if (RunMode.EDIT == model.getRunMode()) {
                return true;

            } else {
                //edit a point
                final int pointId = ((GpsPointOverlay) item).getIndex();
                // In NONE mode the item is treated as a track marker and its index is the
                // trackData position to edit.
                startEditPoint(pointId);
            }

            return true;
        }

        return false;
    }

    /**
     * model.startEdit supplies the stored location of the point; a selected SplitMarkerLayer is
     * placed on it and the edit line through its neighbours is drawn before listeners are
     * notified.
     */
    void startEditPoint(final int pointId) {
        final GpsDataEditModel<T> model = (GpsDataEditModel<T>) getControllerModel();

        final TimedLocation timedLocation = model.startEdit(pointId);
        final SplitMarkerLayer splitMarkerLayer = new SplitMarkerLayer(pointId, timedLocation);
        splitMarkerLayer.setSelected(true);
        noClusterLayer.addItem(splitMarkerLayer);

        updateEditNeighbours(pointId, timedLocation);

        notifyChange("beginEditPoint");
    }

    private void clearEditLayers() {
        // Only the edit line is removed; markers on noClusterLayer stay until resetEdit.
        polylineLayer.clearItems();
        mapFragment.getModel().markLayerChange();
        ((GpsDataEditModel) getControllerModel()).markChanged(-1);
    }

    private void updateEditNeighbours(final int pointId, @NonNull final TimedLocation editPoint) {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();
        final TrackData trackData = model.getGpsDataPlug().getData();

        // Neighbours at the ends of the track become -1 and are skipped by rebuildEditLine, e.g.
        // in a 5-point track id 0 gives -1 and 1, id 4 gives 3 and -1.
        final int previousId = pointId > 0 ? pointId - 1 : -1;
        final int nextId = pointId + 1 >= trackData.length ? -1 : pointId + 1;

        rebuildEditLine(previousId, nextId, editPoint);
    }

    private void updateAddNeighbours(@NonNull final TimedLocation editPoint) {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();
        final Pair<Integer, Integer> pairs = model.getAddIndex();

        // getAddIndex returns the two ids stored by model.startAdd, so this works only after
        // startAdd has been called.
        rebuildEditLine(pairs.getFirst(), pairs.getSecond(), editPoint);
    }

    /**
     * Builds a two- or three-point track of previous point, edited location and next point,
     * leaving out any id below 0.
     */
    private void rebuildEditLine(final int previousId, final int nextId, final TimedLocation editPoint) {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();
        final TrackData trackData = model.getGpsDataPlug().getData();

        final TrackData.Builder trackBuilder = new TrackData.Builder();

        if (previousId >= 0) {
            trackBuilder.addPoint(trackData.getTime(previousId), trackData.getLatitude(previousId),
                    trackData.getLongitude(previousId), trackData.getAltitude(previousId));
        }

        trackBuilder.addLocation(editPoint);

        if (nextId >= 0) {
            trackBuilder.addPoint(trackData.getTime(nextId), trackData.getLatitude(nextId),
                    trackData.getLongitude(nextId), trackData.getAltitude(nextId));
        }

        final RouteLayer layer = new RouteLayer(trackBuilder.build());
        final MapOptions options = layer.getStyle();

        // The default RouteLayer style is copied with its getMapId value passed through
        // DrawUtils.invertColor, so the edit line is drawn with the inverted value of the base
        // route.
        layer.setStyle(new MapOptions(DrawUtils.invertColor(options.getMapId()),
                options.getMapStyle(), options.getPaddings()));

        // Clearing first keeps at most one edit line in polylineLayer.
        clearEditLayers();

        polylineLayer.addItem(layer);
        model.markChanged(-1);
    }

    private void startAddPoint(@NonNull final GeoPoint2 touchLocation) {

        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();

        // Only markers accepted at the current scale are candidates; with none, the touch is
        // ignored.
        final List<LayerItem> allItems = scaleFilter.getAccepted();
        final List<Pair<GpsPointOverlay, Float>> distances = new ArrayList<>();

        //distance from the touch location to each marker
        for (final LayerItem item : allItems) {
            final GpsPointOverlay marker = (GpsPointOverlay) item;
            final Position2D markerPos = marker.getPosition();

            final float distance = GeoMath.distanceMeters(touchLocation.getLatitude(),
                    touchLocation.getLongitude(), markerPos.getLatitude(), markerPos.getLongitude());

            distances.add(new Pair<>(marker, distance));
        }

        if (distances.isEmpty()) {
            return;
        }

        // Sorts the candidates by distance to the touch, nearest first.
        Collections.sort(distances, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return comparePair((Pair<GpsPointOverlay, Float>) x, (Pair<GpsPointOverlay, Float>) y);
            }

            public int comparePair(Pair<GpsPointOverlay, Float> x, Pair<GpsPointOverlay, Float> y) {
                float diff = x.getSecond() - y.getSecond();
                if (diff > 0) {
                    return 1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        int beginId = distances.get(0).getFirst().getIndex();

        final TrackData trackData = model.getGpsDataPlug().getData();
        // With one candidate endId is -100, which can never be 1 away from a non-negative index,
        // so the neighbour choice below always runs in that case.
        int endId = distances.size() <= 1 ? -100 : distances.get(1).getFirst().getIndex();

        //the two nearest points are not neighbours: pick a neighbour of the nearest one
        if (1 != Math.abs(beginId - endId)) {

            // Example: nearest 7 and second nearest 9 are not adjacent, so the closer of points 6
            // and 8 to the touch becomes endId; the first or last point can only pair with its
            // single neighbour.
            if (0 == beginId) {
                endId = 1;

            } else if (trackData.length - 1 == beginId) {
                endId = beginId - 1;

            } else {

                final double previousDist = GeoMath
                        .distanceMeters(trackData.getLatitude(beginId - 1), trackData.getLongitude(beginId - 1),
                                touchLocation.getLatitude(), touchLocation.getLongitude());

                final double nextDist = GeoMath
                        .distanceMeters(trackData.getLatitude(beginId + 1), trackData.getLongitude(beginId + 1),
                                touchLocation.getLatitude(), touchLocation.getLongitude());

                if (previousDist < nextDist) {
                    endId = beginId - 1;

                } else {
                    endId = beginId + 1;
                }
            }
        }

        // beginId may be greater than endId; interpolatePoint and saveEdits (via min and max)
        // accept either order.
        final TimedLocation addPoint = interpolatePoint(beginId, endId, touchLocation);

        final AddMarkerLayer addMarkerLayer = new AddMarkerLayer(addPoint);
        addMarkerLayer.setSelected(true);
        noClusterLayer.addItem(addMarkerLayer);

        // The model must record both ids before updateAddNeighbours reads them back through
        // getAddIndex.
        model.startAdd(beginId, endId, addPoint);
        updateAddNeighbours(addPoint);

        notifyChange("beginAddPoint");
    }

    private TimedLocation computeEditPoint(final int pointId, final GeoPoint2 newPoint) {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();
        final TrackData trackData = model.getGpsDataPlug().getData();

        // An end point keeps its stored time and altitude and takes only the new latitude and
        // longitude.
        if (0 == pointId || pointId == trackData.length - 1) {
            return new TimedLocation(trackData.getTime(pointId), newPoint.getLatitude(),
                    newPoint.getLongitude(), trackData.getAltitude(pointId));
        }

        //we interpolate edit location altitude according to relative position
        final TimedLocation addLocation = interpolatePoint(pointId - 1, pointId + 1, newPoint);

        return new TimedLocation(trackData.getTime(pointId), addLocation.getLatitude(),
                addLocation.getLongitude(), addLocation.getAltitude());
    }

    /**
     * interpolate result point, based on the position of the two neighbour point they belong to
     *
     * @param beginId beginning point id
     * @param endId   end point id
     * @param newPoint new position
     * @return interpolated point
     */
    private TimedLocation interpolatePoint(final int beginId, final int endId, final GeoPoint2 newPoint) {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();
        final TrackData trackData = model.getGpsDataPlug().getData();

        final double originAltitude = trackData.getAltitude(beginId);
        final long originTime = trackData.getTime(beginId);
        final double targetAltitude = trackData.getAltitude(endId);
        final long targetTime = trackData.getTime(endId);

        final double distPrevious = GeoMath
                .distanceMeters(trackData.getLatitude(beginId), trackData.getLongitude(beginId),
                        newPoint.getLatitude(), newPoint.getLongitude());

        final double totalDist = distPrevious +
                GeoMath.distanceMeters(trackData.getLatitude(endId), trackData.getLongitude(endId),
                        newPoint.getLatitude(), newPoint.getLongitude());

        // The fraction is the share of the distance from begin to the new point, e.g. 30 m from
        // begin and 10 m from end gives 0.75, so times 1000 and 2000 yield 1750 and altitudes 100
        // and 200 yield 175.
        final double fraction = distPrevious / totalDist;

        // The weighted time is truncated toward zero by the cast to long.
        final long addTime = (long) (originTime * (1 - fraction) + targetTime * fraction);

        double addAltitude;

        // An altitude of zero or below counts as absent: if one side is positive its value is used
        // alone, and if both are absent the begin altitude is kept.
        if (originAltitude <= 0.0) {
            if (targetAltitude > 0.0) {
                addAltitude = targetAltitude;
            } else {
                addAltitude = originAltitude;
            }
        } else {
            if (targetAltitude > 0.0) {
                addAltitude = originAltitude * (1 - fraction) + targetAltitude * fraction;
            } else {
                addAltitude = originAltitude;
            }
        }

        return new TimedLocation(addTime, newPoint.getLatitude(),
                newPoint.getLongitude(), addAltitude);
    }

    /**
     * Returns false in NONE mode, on a failed insert and on any exception; the caller's
     * transaction is committed only when this returns true.
     */
    protected boolean saveEdits() {
        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();

        final TrackData trackData = model.getGpsDataPlug().getData();
        final TimedLocation editPoint = model.getEditPoint();

        final BookContext context = getBook().getBookConfig();
        final GpsDataAccess gpsDataAccess = getPointSource();

        try {
            if (RunMode.EDIT == model.getRunMode()) {

                // The row is addressed by the stored time of the point,
                // trackData.getTime(pointId), not by the edit point's time.
                final int pointId = model.getEditIndex();

                //distance from the previous point
                final double newDistance;

                // The first point has no predecessor, so its distance fields are written as 0.
                if (pointId == 0) {
                    newDistance = 0;

                } else {

                    newDistance = GeoMath.distanceMeters(editPoint.getLatitude(),
                            editPoint.getLongitude(),
                            trackData.getLatitude(pointId - 1), trackData.getLongitude(pointId - 1));
                }

                //save edited point
                final boolean updated =
                        new TableManager.Updater().updateById(context, gpsDataAccess.getTable(),
                                trackData.getTime(pointId),
                                of(LOC_LAT, editPoint.getLatitude()),
                                of(LOC_LON, editPoint.getLongitude()),
                                of(LOC_ALT, editPoint.getAltitude()),
                                of(LOC_DIST, newDistance),
                                of(SAMPLE_DIST, newDistance)
                        );

                // For the last point only the first update's result counts; for an interior point
                // the returned value is the result of the update of the following row.
                if (pointId >= trackData.length - 1) {
                    return updated;
                }

                final double afterDistance = GeoMath
                        .distanceMeters(editPoint.getLatitude(), editPoint.getLongitude(),
                                trackData.getLatitude(pointId + 1), trackData.getLongitude(pointId + 1));

                return new TableManager.Updater()
                        .updateById(context, gpsDataAccess.getTable(),
                                trackData.getTime(pointId + 1),
                                of(LOC_DIST, afterDistance),
                                of(SAMPLE_DIST, afterDistance)
                        );


            } else if (RunMode.ADD == model.getRunMode()) {

                final Pair<Integer, Integer> addId = model.getAddIndex();
                // startAddPoint can store the ids in either order, so min and max recover which
                // stored point comes before the inserted one.
                final int previousId = Math.min(addId.getFirst(), addId.getSecond());
                final int nextId = Math.max(addId.getFirst(), addId.getSecond());

                //distance from the previous point
                final double newDistance =
                        GeoMath.distanceMeters(editPoint.getLatitude(), editPoint.getLongitude(),
                                trackData.getLatitude(previousId),
                                trackData.getLongitude(previousId));

                final long result = gpsDataAccess.insertPoint(editPoint.getTime(),
                        editPoint.getLatitude(),
                        editPoint.getLongitude(),
                        editPoint.getAltitude(),
                        newDistance, newDistance);

                // A non-positive insert result is treated as failure and the following row is left
                // unchanged.
                if (result <= 0) {
                    return false;
                }

                // The later index's distance is recomputed against the inserted point.
                final double afterDistance =
                        GeoMath.distanceMeters(editPoint.getLatitude(), editPoint.getLongitude(),
                                trackData.getLatitude(nextId),
                                trackData.getLongitude(nextId));

                // The following row's distance fields are rewritten against the inserted point;
                // the preceding row keeps its values.
                return new TableManager.Updater().updateById(context, gpsDataAccess.getTable(),
                        trackData.getTime(nextId),
                        of(LOC_DIST, afterDistance),
                        of(SAMPLE_DIST, afterDistance)
                );
            }

        } catch (final Exception ignore) {
            return false;
        }

        return false;
    }

    boolean doSave() {
        final BookContext context = getBook().getBookConfig();

        // markTransactionSuccessful runs only when saveEdits returns true, and the finally block
        // ends the transaction on every path.
        context.startTransaction();
        try {
            if (saveEdits()) {
                context.markTransactionSuccessful();
            } else {
                return false;
            }
        } catch (final Exception ignore) {
            return false;
        } finally {
            context.endTransaction();
        }

        // Edit state is reset and the track reloaded, so the map shows the stored rows. After an
        // exception or a failed save the method returns false before this point.
        resetEdit();

        // The reload runs asynchronously and replaces the in-memory track with the stored rows.
        loadDataAsync("doSave()");

        return true;
    }

    boolean doRemove() {

        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();

        final TrackData trackData = model.getGpsDataPlug().getData();

        final BookContext context = getBook().getBookConfig();

        // Removal applies only to a point being edited; in any other mode nothing is opened or
        // changed.
        if (RunMode.EDIT != model.getRunMode()) {
            return false;
        }

        context.startTransaction();

        try {
            final int pointId = model.getEditIndex();

            // ROUTE items keep their points in the table from getPointSource, TRACK items in the
            // TrackDataTableManager table; any other service returns false after finally ends the
            // transaction without success.
            if (ObjectType.ROUTE == model.getGpsService()) {

                final GpsDataAccess gpsDataAccess = getPointSource();

                // Rows are matched by LOC_TIME equal to the point's stored time, and the
                // transaction is marked successful only when at least one row was deleted.
                if (new TableManager.Deleter().delete(context, gpsDataAccess.getTable(),
                        new Condition(LOC_TIME, trackData.getTime(pointId))) > 0) {
                    context.markTransactionSuccessful();
                }

            } else if (ObjectType.TRACK == model.getGpsService()) {
                final TrackDataTableManager mgrTrackData = context.getTable(TrackDataTableManager.class);

                if (new TableManager.Deleter().delete(context, mgrTrackData.getTable(),
                        new Condition(LOC_TIME, trackData.getTime(pointId))) > 0) {
                    context.markTransactionSuccessful();
                }

            } else {
                return false;
            }
        } finally {
            context.endTransaction();
        }

        // For ROUTE and TRACK the edit is reset, the track reloaded and true returned, whether or
        // not a row matched.
        resetEdit();

        loadDataAsync("doRemove()");

        return true;
    }

    /**
     * Removes the add or split marker and the edit line, marks the map layers changed and clears
     * the model's edit state, so the next click or touch starts a new edit or add.
     */
    void resetEdit() {

        final GpsDataEditModel model = (GpsDataEditModel) getControllerModel();

        noClusterLayer.clearItems();
        clearEditLayers();
        mapFragment.getModel().markLayerChange();
        model.clearEdit();
    }

    @NonNull
    @Override
    public String getPageName() {
        return "GpsDataEdit";
    }

    /**
     * Being static, the listener holds no implicit reference to the page, only the weak one.
     */
    private static class WeakPageListener implements MapTangramFragment.LocationUpdateListener,
            MapTangramFragment.LayerClickListener, MapTangramFragment.LayerLocationListener {

        protected final WeakReference<GpsDataEditMapPage> pageRef;

        public WeakPageListener(@NonNull final GpsDataEditMapPage page) {
            this.pageRef = new WeakReference<>(page);
        }

        /**
         * Marker clicks go to handleLayerClick; once the page is gone the click is reported as
         * unhandled.
         */
        @Override
        public boolean onLocationUpdate(@NonNull final MarkerLayerItem layer) {
            final GpsDataEditMapPage page = pageRef.get();

            if (null == page) {
                return false;
            }

            return page.handleLayerClick(layer);
        }

        @Override
        public void onLayerLocationUpdate(final MarkerLayerItem layer, @NonNull final GeoPoint2 newPoint) {
            final GpsDataEditMapPage page = pageRef.get();

            if (null == page) {
                return;
            }

            final GpsDataEditModel model = (GpsDataEditModel) page.getControllerModel();
            // While dragging only the model's edit point moves; interpolation and the edit line
            // wait for the drag to stop.
            model.updateEditPoint(newPoint);
        }

        @Override
        public void onLayerLocationStop(final MarkerLayerItem layer, @NonNull final GeoPoint2 newPoint) {
            final GpsDataEditMapPage page = pageRef.get();

            if (null == page) {
                return;
            }

            final GpsDataEditModel model = (GpsDataEditModel) page.getControllerModel();

            // In ADD mode the stored index pair gives the interpolated time and altitude; in EDIT
            // mode the layer's data is the Integer track index used by computeEditPoint.
            if (RunMode.ADD == model.getRunMode()) {
                final Pair<Integer, Integer> addIndex = model.getAddIndex();
                page.updateAddNeighbours(page.interpolatePoint(addIndex.getFirst(), addIndex.getSecond(), newPoint));

            } else if (RunMode.EDIT == model.getRunMode()) {
                final int editIndex = (Integer) layer.getData();
                page.updateEditNeighbours(editIndex, page.computeEditPoint(editIndex, newPoint));
            } else {
                // In NONE mode neither the model nor the page is touched.
                return;
            }

            // The model receives the raw dragged position, while the interpolated location is used
            // only for the redrawn line.
            model.updateEditPoint(newPoint);
            page.notifyChange("onMarkerDragEnd");
        }

        @Override
        public void onLocationStart(final MarkerLayerItem layer) {
            final GpsDataEditMapPage page = pageRef.get();

            if (null == page) {
                return;
            }
        }

        @Override
        public void onLocationUpdate(@NonNull final GeoPoint2 touchLocation) {
            final GpsDataEditMapPage page = pageRef.get();

            if (null == page) {
                return;
            }

            final GpsDataEditModel model = (GpsDataEditModel) page.getControllerModel();

            // A map touch starts an add only when no edit or add is running; touches during one
            // are ignored.
            if (RunMode.NONE != model.getRunMode()) {
                return;
            }

            page.startAddPoint(touchLocation);
        }
    }
}
