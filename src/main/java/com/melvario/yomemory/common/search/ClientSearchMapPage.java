/*
 * Shows search results on a multi-book tag map with no toolbar menu. Its model is a
 * SearchMapTagView; loadData sets it to NORMAL and redraws through releaseView, which passes the
 * parent's map bound through applyMapBound. A private MultiBookFilterPage serves as both the
 * filter page and the pick listener: it redraws when the filter changes and, when progress ends,
 * persists the model and raises change flag 256.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.common.book.ui.filter.MultiBookFilterPage;
import com.melvario.yomemory.common.book.ui.filter.PickListener;
import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.position.MapBound;

import java.util.Map;

import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;

public class ClientSearchMapPage extends MultiBookTagMapPage<SearchMapTagView, SearchMapTagPresenter> {

    /**
     * The same instance is returned by getPage and getListener, so filter changes and picks reach
     * one handler.
     */
    private final MultiBookFilterPage mapCallback = new MapRefreshTask(this);

    @NonNull
    @Override
    public SearchMapTagView createModel(final Uri modelUri) {
        return new SearchMapTagView(false, TagCache.forController(this), null);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "ClientSearchMap";
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Returning false leaves this page without a toolbar menu.
        return false;
    }

    @Override
    public SearchMapTagPresenter createMvcView() {
        return new SearchMapTagPresenter(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        final SearchMapTagView tagModel = getModel();
        // Status is read after super.loadData, so animation is turned off only when that load left
        // the model NORMAL.
        if (StatefulModel.LoadState.NORMAL == tagModel.getStatus()) {
            setAnimationEnabled(false);
        }
        tagModel.setStatus(StatefulModel.LoadState.NORMAL);
        // A failed redraw marks the model LOAD_FAILED_LOCAL instead of throwing; listeners are
        // notified either way.
        try {
            releaseView();
        } catch (final Exception e) {
            LogUtil.error(getPageName(), "init map failed", e);
            tagModel.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    @Override
    @NonNull
    public MultiBookFilterPage getPage() {
        return mapCallback;
    }

    @Override
    @NonNull
    public PickListener getListener() {
        return mapCallback;
    }

    @Override
    @Nullable
    protected MapBound.MapBoundBuilder createRenderData(final Map objects) {
        final SearchMapTagView tagView = getModel();
        // The model is persisted before the parent builds render data from the objects.
        tagView.persist();
        return super.createRenderData(objects);
    }

    @Override
    public MapBound.MapBoundBuilder releaseView() {
        return applyMapBound(super.releaseView());
    }

    private class MapRefreshTask extends MultiBookFilterPage<SearchMapTagView, ClientSearchMapPage> {

        public MapRefreshTask(@NonNull final ClientSearchMapPage controller) {
            // The page is passed as both constructor arguments.
            super(controller, controller);
        }

        @Override
        public void onChanged() {
            ClientSearchMapPage.this.releaseView();
        }

        @Override
        protected void dismissProgress() {
            final SearchMapTagView model = ClientSearchMapPage.this.getModel();
            model.persist();
            // Flag 256 is the same value ClientTagMapPage raises after a successful tag load.
            model.markChanged(256);
        }
    }

}
