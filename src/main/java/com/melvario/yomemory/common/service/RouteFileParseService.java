/*
 * Reads a GPX file and stores it as a route in a book's route tables. The parent class drives a
 * GpxReader built by createReader, which converts coordinates with the model's gpsOffset, uses a
 * SecondStepTimeShifter seeded with the point table's last id plus one, and feeds points to a
 * single RouteParseTask. That task creates or reuses the route row when parsing begins, lets named
 * waypoints set the route's name and description, and writes the final begin and end locations
 * when parsing finishes. The intent's parsed params serve as the model unchanged.
 */
package com.melvario.yomemory.common.service;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.GpsTable;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTable;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;

import org.melvario.db.ColumnDef;
import org.melvario.location.ProviderLocation;
import org.melvario.model.MapEntry;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.export.GpxHandler;
import org.melvario.g.export.GpxReader;
import org.melvario.g.export.WaypointInfo;

/**
 * Gpx file parse implementation of <code>Service</code> which reads a gpx file
 * and stores the route in the book's tables.
 */
public class RouteFileParseService extends
        SaxFileParseService<ParseParams> implements BookHolder {

    private RouteParseTask parseTask = null;

    public RouteFileParseService() {
        super("RouteFileParseService");
    }

    /**
     * Synchronized lazy creation makes getProcessor and createReader hand out the same processor;
     * it lives as long as the service, and saveRoute clears its route between files.
     */
    protected synchronized RouteParseTask getOrCreateState() {
        if (parseTask == null) {
            parseTask = new RouteParseTask();
        }
        return parseTask;
    }

    @Override
    protected PointProcessor getProcessor() {
        return getOrCreateState();
    }

    @Override
    protected GpxReader createReader() {
        final ParseParams model = (ParseParams) getModel();
        final RouteDataTableManager
                tableManager = model.bookContext.getBookConfig()
                .getTable(RouteDataTableManager.class);
        return new GpxReader(
                GpxHandler.CoordinateConverter.of(model.gpsOffset),
                new GpxHandler.TimeShifter.SecondStepTimeShifter(tableManager.getLastId() + 1),
                getOrCreateState(),
                model.pointAccept, model.routeAccept, model.trackAccept);
    }

    @Override
    protected ParseParams newModel(
            @NonNull final Intent intent, @NonNull final ParseParams model) {
        // The params parsed from the intent are used as the model as they are.
        return model;
    }

    @NonNull
    public RouteObjTableManager getRouteTable() {
        return ((ParseParams) getModel()).bookContext.getBookConfig()
                .getTable(RouteObjTableManager.class);
    }

    @NonNull
    public RouteDataTableManager getPointTable() {
        return ((ParseParams) getModel()).bookContext.getBookConfig()
                .getTable(RouteDataTableManager.class);
    }

    @NonNull
    @Override
    public TrackTableManager getEditSource() {
        // Edits go to the route object table while points go to the route data table.
        return getRouteTable();
    }

    @NonNull
    @Override
    public GpsDataAccess getPointSource() {
        return getPointTable();
    }

    @NonNull
    @Override
    public String getName() {
        return "RouteFileParseService";
    }

    /**
     * Uses the start and last time and coordinate fields inherited from PointProcessor to build
     * the route's begin and end locations.
     */
    private class RouteParseTask extends PointProcessor {
        GpsItem.LoadedRoute routeRecord = null;

        @Override
        protected void begin() {
            super.begin();
            // super.begin runs first, so the route row is built from the point fields as they
            // stand at that moment.
            routeRecord = loadOrCreateRoute();
        }

        @Override
        public void of(
                @NonNull final WaypointInfo p) {
            applyResult(p);
        }

        @Override
        public void onTrackEnd(
                @NonNull final WaypointInfo waypointInfo) {

        }

        @Override
        protected void finish(final boolean error) {
            // The route is saved before the parent's finish, on success and on error alike.
            saveRoute();
            super.finish(error);
        }

        private GpsItem.LoadedRoute loadOrCreateRoute() {
            final ParseParams params = (ParseParams) getModel();
            final RouteObjTableManager tableManager = getRouteTable();
            final PointStatus status = params.getCurrentStatus();
            // The route is named after the file, e.g. "trip.gpx" gives "trip".
            String name = status.file.getName().replaceAll(".gpx", "");
            final String originalPath = status.file.getAbsolutePath();
            // When that short name is taken, the absolute path becomes the name, and a route
            // already stored under that path is returned as it is, so importing the same file
            // again reuses its row.
            if (tableManager.getExists().hasRowWith(RouteObjTable.ROUTE_NAME, name)) {
                // name already taken: use the full path and reuse a route stored under it
                name = status.file.getAbsolutePath();
                Long id = (Long) tableManager.queryValue(GpsTable.ID_COLUMN,
                        RouteObjTable.ROUTE_NAME, name);
                if (id != null) {
                    return tableManager.findById(id);
                }
            }
            // These locations are provisional; saveRoute overwrites them with the values known at
            // the end.
            final ProviderLocation beginPoint =
                    new ProviderLocation(
                            startTime, startLat, startLon, startAlt);
            final ProviderLocation
                    splitPoint =
                    new ProviderLocation(
                            lastTime, lastLat, lastLon, lastAlt);
            final GpsItem.LoadedRoute
                    route = new GpsItem.LoadedRoute(name, originalPath,
                            beginPoint, splitPoint);
            LogUtil.debug("RouteFileParseService", "split point: " + lastTime + " - " + name, null);
            // If the row cannot be stored the result is null, which turns applyResult and
            // saveRoute into no-ops for this file.
            try {
                tableManager.accept(route);
                return route;
            } catch (final Exception e1) {
                return null;
            }
        }

        private void applyResult(final WaypointInfo point) {
            if (routeRecord == null) {
                return;
            }
            // Waypoints without a name are ignored even when they carry a description.
            if (point == null || ObjectUtils.isEmpty(point.name)) {
                return;
            }

            final RouteObjTableManager tableManager = getRouteTable();
            // A waypoint name replaces the route name only when no route has it yet, while a
            // non-empty description always overwrites the previous one.
            if (!tableManager.getExists().hasRowWith(RouteObjTable.ROUTE_NAME, point.name)) {
                final MapEntry<ColumnDef, Object>
                        entry = MapEntry.of(RouteObjTable.ROUTE_NAME, point.name);
                tableManager.updateFields(routeRecord, entry);
            }
            if (!ObjectUtils.isEmpty(point.desc)) {
                final MapEntry<ColumnDef, Object>
                        entry = MapEntry.of(RouteObjTable.ROUTE_DESC, point.desc);
                tableManager.updateFields(routeRecord, entry);
            }
        }

        private void saveRoute() {
            if (routeRecord == null) {
                return;
            }
            final ProviderLocation start =
                    new ProviderLocation(startTime, startLat, startLon,
                            startAlt);
            final ProviderLocation
                    splitLocation =
                    new ProviderLocation(lastTime, lastLat, lastLon,
                            lastAlt);
            routeRecord.setBeginLocation(start);
            routeRecord.setEndLocation(splitLocation);
            RouteObjTableManager manager = getBook().getBookConfig().getTable(RouteObjTableManager.class);
            manager.updateLocations(routeRecord);
            // Clearing the record makes a second finish, or late waypoints, leave the saved route
            // untouched.
            routeRecord = null;
        }

    }
}
