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
 * recentres the camera on the model's centre.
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
    public ImmutableTagMapFragment getView2() {
        return createPresenter();
    }

    public ImmutableTagMapFragment createPresenter() {
        return new ImmutableTagMapFragment(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        BookTagMapPage model = (BookTagMapPage) getControllerModel();
        model.persist();
        // Any exception while loading folders is logged and marks a local load failure.
        // notifyChange runs on both paths.
        try {
            // folder
            loadFolderData(model.getData().getTagMap().getFolder());
            model.setStatus(Model.LoadState.NORMAL);
            loadFolderData(createFolderData(false));
        } catch (Exception e) {
            LogUtil.error(getPageName(), "init map failed", e);
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    @Override
    protected void onMapEvent(Object event) {
        MapTangramFragment map = scheduleEvent();
        // On a MANUAL event with a map present, the camera recentres on the model's centre at zoom
        // 10. Every event, this one included, is still passed to super.
        if ("MANUAL".equals(event) && map != null) {
            MapTangramModel model = (MapTangramModel) map.getMapModel();
            model.setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setCenter(((BookTagMapPage) getControllerModel()).getCenter())
                            .setZoom(10.0F).build());
        }
        super.onMapEvent(event);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ImmutableMap";
    }
}
