/*
 * Edit-state model for a stored route that reports ROUTE as its GPS object type and exposes a
 * FlagPair through Flagged.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsObjEditState;
import com.melvario.yomemory.common.book.ui.gps.GpsStoreProvider;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class RouteModel extends GpsObjEditState<GpsItem.LoadedRoute> implements GpsStoreProvider, Flagged {
    /**
     * Created once with the model; getFlags returns this same instance every time.
     */
    private final FlagPair editorModelPlug = new FlagPair();

    public RouteModel(@Nullable Uri uri) {
        super(uri);
    }

    @NonNull
    @Override
    public ObjectType getGpsService() {
        return ObjectType.ROUTE;
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }
}
