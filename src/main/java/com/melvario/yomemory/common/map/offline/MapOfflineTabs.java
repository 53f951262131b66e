/*
 * Shows the offline-map settings as swipeable tabs, one per provider. Pages are built in
 * onModelEvent once the owning MapOfflineConfigPage's model is NORMAL. At that point the model is
 * marked shown and cleared of changes, and a fresh TabAdapter is attached to the pager and tab
 * layout. Each page gets the matching sub-model of the shared MapOfflineModel, so filter changes
 * made by the owner reach it.
 */
package com.melvario.yomemory.common.map.offline;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.offline.amap.AmapMoUiPage;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoUiPage;
import com.melvario.yomemory.common.ui.TabPagerController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

public class MapOfflineTabs extends TabPagerController<MapOfflineModel> {

    public MapOfflineTabs(@NonNull final FragmentController<MapOfflineModel, ?> owner) {
        super(owner);
    }

    /**
     * Set in onModelEvent; createAdapter returns null until a NORMAL model event has arrived.
     */
    private TabAdapter adapter;

    @Override
    protected MvcPagerAdapter createAdapter() {
        return adapter;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // The owner must be a MapOfflineConfigPage; the cast fails for any other controller.
        final MapOfflineConfigPage owner = (MapOfflineConfigPage) getOwner();
        if (owner == null)
            return;
        final MapOfflineModel model = getModel();
        if (Model.LoadState.NORMAL != model.getStatus())
            return;

        model.markShown();
        model.clearChanges();

        // A new adapter is made on every NORMAL event, replacing the pages of the previous one.
        this.adapter = new TabAdapter(owner);

        final YoViewPager pager = getPager();
        final TabLayout layout = getTabLayout();

        pager.setAdapter(adapter);
        pager.setSwipeEnabled(true);
        // The offscreen limit equals the page count, two here, so both tab pages stay alive while
        // swiping.
        pager.setOffscreenPageLimit(adapter.getCount());

        layout.setupWithViewPager(pager);

        // The tab strip is hidden when there is at most one page.
        if (adapter.getCount() <= 1)
            layout.setVisibility(View.GONE);
    }

    private class TabAdapter extends MvcPagerAdapter {

        public TabAdapter(@NonNull final MapOfflineConfigPage owner) {
            super(owner.getActivity(), owner.getChildFragmentManager());
        }

        @Override
        @NonNull
        protected List<ControllerLauncher> createPages() {
            // Baidu comes first, then AMap; each page gets its sub-model in NEED_LOAD mode.
            List<ControllerLauncher> list = new ArrayList<>(2);

            final MapOfflineModel model = getModel();

            ControllerLauncher.Builder builder1 = new ControllerLauncher.Builder<>();
            builder1.setArgumentsById(R.string.map_provider_baidu);
            builder1.setControllerClass(BaiduMoUiPage.class);
            builder1.setModelWithMode(model.getBaiduModel(), Model.LoadState.NEED_LOAD);
            list.add(builder1.build(MapOfflineTabs.this));
            ControllerLauncher.Builder builder2 = new ControllerLauncher.Builder<>();
            builder2.setArgumentsById(R.string.map_provider_amap);
            builder2.setControllerClass(AmapMoUiPage.class);
            builder2.setModelWithMode(model.getAmapModel(), Model.LoadState.NEED_LOAD);
            list.add(builder2.build(MapOfflineTabs.this));
            return list;
        }
    }

}
