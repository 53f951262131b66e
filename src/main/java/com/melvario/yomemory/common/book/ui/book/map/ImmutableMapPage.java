package com.melvario.yomemory.common.book.ui.book.map;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPage;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.position.MapUpdate;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.UnsupportedModelException;
import org.melvario.util.LogUtil;

/**
 * Tag map for a single book whose model comes from createImmutableModel. A MANUAL map event
 * recentres the camera on the model's location.
 */
public class ImmutableMapPage extends SingleBookTagMapPage<BookTagMapPage, ImmutableTagMapFragment> {

    @NonNull
    public BookTagMapPage createImmutableModel(Uri uri) {
        throw new UnsupportedModelException(this);
    }

    @NonNull
    @Override
    public BookTagMapPage createModel(Uri uri) {
        return createImmutableModel(uri);
    }

    @Override
    public ImmutableTagMapFragment createMvcView() {
        return createPresenter();
    }

    public ImmutableTagMapFragment createPresenter() {
        return new ImmutableTagMapFragment(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        BookTagMapPage model = getControllerModel();
        model.persist();
        // The folder data comes with the model, whose constructor takes it. A failure is logged and
        // marks a local load failure; notifyChange runs on both paths.
        try {
            model.setStatus(Model.LoadState.NORMAL);
        } catch (Exception e) {
            LogUtil.error(getPageName(), "init map failed", e);
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    @Override
    protected void onLocateSucceeded(Object event) {
        MapTangramFragment map = getMapBox();
        // On a MANUAL event with a map present, the camera recentres on the model's location at zoom
        // 10. Every event, this one included, is still passed to super.
        if ("MANUAL".equals(event) && map != null) {
            MapTangramModel model = map.getModel();
            model.setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setCenter(getControllerModel().getLocation())
                            .setZoom(10.0F).build());
        }
        super.onLocateSucceeded(event);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ImmutableMap";
    }
}
