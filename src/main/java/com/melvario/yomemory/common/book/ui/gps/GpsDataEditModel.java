/*
 * A model for editing the points of one route or track. The data sits in a GpsDataPlug that
 * matches the object type, next to an edit state made of run mode, target index and a working
 * TimedLocation. startEdit, startAdd and clearEdit switch the run mode, reset whichever of
 * editIndex and addIndex does not apply, and call markChanged so views update. updateEditPoint
 * changes the working point in place without notifying. An object type other than route or track
 * leaves a route plug behind.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;

import org.melvario.model.Pair;
import org.melvario.location.GeoPoint2;
import org.melvario.location.TimedLocation;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;

public class GpsDataEditModel<T extends GpsItem> extends GpsObjEditState<T>
        implements GpsStoreProvider, Flagged {

    /**
     * Shared (-1, -1) sentinel stored whenever the run mode is not ADD.
     */
    private static final Pair<Integer, Integer> ADD_NULL = new Pair<>(-1, -1);

    public static final String TYPE_PARAM = "type";

    @NonNull
    private final ObjectType objectType;

    @NonNull
    private final GpsDataPlug gpsDataPlug;

    @NonNull
    private RunMode runMode = RunMode.NONE;

    private final FlagPair editorModelPlug = new FlagPair();

    private int editIndex = -1;

    @NonNull
    private Pair<Integer, Integer> addIndex = ADD_NULL;

    @NonNull
    private TimedLocation editPoint = TimedLocation.NULL;

    @SuppressWarnings("unchecked")
    public GpsDataEditModel(@Nullable final Uri uri) {
        super(uri);
        // NEED_LOAD is set only when the uri has a "type" parameter whose code maps to ROUTE or
        // TRACK. A null uri, a missing parameter or any other type falls through to a route plug
        // with INVALID status.
        if (uri != null) {
            String type = uri.getQueryParameter(TYPE_PARAM);
            ObjectType objType = ObjectType.ofCode(type);
            if (ObjectType.ROUTE == objType
                || ObjectType.TRACK == objType) {
                this.objectType = objType;
                this.gpsDataPlug = ObjectType.ROUTE == objectType
                        ? new GpsDataPlug.RouteDataPlug() : new GpsDataPlug.TrackDataPlug();
                setStatus(Model.LoadState.NEED_LOAD);
                return;
            }
        }
        this.objectType = ObjectType.ROUTE;
        this.gpsDataPlug = new GpsDataPlug.RouteDataPlug();
        setStatus(Model.LoadState.INVALID);
    }

    public GpsDataEditModel(final boolean restored, @NonNull final BookAccessor book,
                            @NonNull final ObjectType type, final long pageGroupId) {
        super(restored, book, pageGroupId);
        this.objectType = type;
        // Unlike the uri constructor, a valid type keeps whatever status the superclass set. Only
        // other types force INVALID.
        if (ObjectType.TRACK == type) this.gpsDataPlug = new GpsDataPlug.TrackDataPlug();
        else if (ObjectType.ROUTE == type) this.gpsDataPlug = new GpsDataPlug.RouteDataPlug();
        else {
            this.gpsDataPlug = new GpsDataPlug.RouteDataPlug();
            setStatus(Model.LoadState.INVALID);
        }
    }

    @NonNull
    @Override
    public ObjectType getGpsService() {
        return objectType;
    }

    @Override
    public FlagPair getFlags() {
        return this.editorModelPlug;
    }

    public GpsDataPlug getGpsDataPlug() {
        return gpsDataPlug;
    }

    @NonNull
    public RunMode getRunMode() {
        return runMode;
    }

    public TimedLocation startEdit(final int index) {
        this.runMode = RunMode.EDIT;
        this.editIndex = index;
        this.addIndex = ADD_NULL;
        // The point at index is copied into a new TimedLocation, so later updateEditPoint calls
        // change the copy and not the track data. The index is passed to TrackData unchecked.
        final TrackData trackData = getGpsDataPlug().getData();
        this.editPoint = new TimedLocation(
                trackData.getTime(index)
                , trackData.getLatitude(index)
                , trackData.getLongitude(index)
                , trackData.getAltitude(index));
        markChanged(-1);
        return this.editPoint;
    }

    public void clearEdit() {
        // Every edit field goes back to the value it starts with, so the model reads as idle
        // again.
        this.editPoint = TimedLocation.NULL;
        this.runMode = RunMode.NONE;
        this.editIndex = -1;
        this.addIndex = ADD_NULL;
        markChanged(-1);
    }

    @NonNull
    public Pair<Integer, Integer> startAdd(final int index, final int otherIndex,
                                           @NonNull final TimedLocation point) {
        this.runMode = RunMode.ADD;
        this.editIndex = -1;
        // The two indices are stored as given. The point is kept by reference, so updateEditPoint
        // later changes the caller's object as well.
        this.addIndex = new Pair<>(index, otherIndex);
        this.editPoint = point;
        markChanged(-1);
        return this.addIndex;
    }

    public int getEditIndex() {
        return this.editIndex;
    }

    @NonNull
    public Pair<Integer, Integer> getAddIndex() {
        return this.addIndex;
    }

    @NonNull
    public TimedLocation getEditPoint() {
        return this.editPoint;
    }

    public void updateEditPoint(@NonNull final GeoPoint2 pointData) {
        // Changes the object returned by getEditPoint, so anyone holding that reference sees the
        // new coordinates.
        this.editPoint.copyFrom(pointData);
        // no publish event
    }

    public enum RunMode {
        NONE, ADD, EDIT
    }
}
