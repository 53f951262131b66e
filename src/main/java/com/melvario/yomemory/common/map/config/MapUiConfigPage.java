/*
 * Controller for a preview page where the map button layout, button size and route and track line
 * styles are tuned against a built-in sample track. It adds a MapTangramFragment plugin. loadData
 * fills that map with one route layer and one track layer built from the sample TrackData, and
 * frames the view on the track's first, middle and last points. The toolbar's radio items write
 * the button layout and size to MapConfig on an async thread, then call notifyChange so the view
 * can rebind its buttons. MapUiConfigView calls releaseView or scheduleEvent after a route or
 * track style is saved, and that call replaces the matching layer.
 */
package com.melvario.yomemory.common.map.config;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SampleTrackData;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapButtonLayout;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.ui.DisplaySize;

import java.util.List;

import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public class MapUiConfigPage extends YomController {
    /**
     * Built once per page from the sample track; both layers read this same instance, so rebuilt
     * layers show the same points.
     */
    private final TrackData bookStore = new TrackData(SampleTrackData.createSampleTrack());
    /**
     * Current route layer, or null before loadData; kept so releaseView can remove it before
     * adding a new one.
     */
    private EntityLayer<RouteLayer> routeLayers;
    /**
     * Current track layer, or null before loadData; kept so scheduleEvent can remove it before
     * adding a new one.
     */
    private EntityLayer<TrackLayer> trackLayers;
    /**
     * Set in createPlugins; loadData, releaseView and scheduleEvent need it to be set already.
     */
    private MapTangramFragment mapBox;

    @NonNull
    @Override
    public StatefulModel createModel(Uri parameters) {
        return createConfig(parameters);
    }

    @Override
    public MapUiConfigView createMvcView() {
        return createView();
    }


    @Override
    protected boolean handleBackPress() {
        // The back press counts as handled only when the filter drawer was open and is being
        // closed.
        return ((MapUiConfigView) getControllerView()).closeDrawer();
    }

    @NonNull
    @Override
    protected final List<ViewController<?, ?>> createPlugins() {
        // The map fragment is added after the base class plugins, and its reference is kept for
        // getMapBox and the layer methods.
        List<ViewController<?, ?>> plugins = super.createPlugins();
        mapBox = new MapTangramFragment(this, R.id.map_common_map_box);
        plugins.add(mapBox);
        return plugins;
    }

    public MapUiConfigView createView() {
        return new MapUiConfigView(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(R.string.map_ui_config);

        final Menu menu = toolbar.getMenu();
        // Clearing before inflating stops repeated calls from stacking duplicate menu items.
        menu.clear();

        toolbar.inflateMenu(R.menu.map_button_config_menu);

        final MenuItem defaultLayoutItem = menu.findItem(R.id.map_button_layout_default);
        final MenuItem bottomLayoutItem = menu.findItem(R.id.map_button_layout_bottom);
        final MenuItem rightLayoutItem = menu.findItem(R.id.map_button_layout_right);
        MapButtonLayout layout = MapConfig.getButtonStyleConfig().getButtonLayout();
        // Checks the item for the stored layout; an enum constant outside these three cases leaves
        // no layout item checked.
        switch (layout) {
            case DEFAULT:
                defaultLayoutItem.setChecked(true);
            break;
            case BOTTOM:
                bottomLayoutItem.setChecked(true);
            break;
            case RIGHT:
                rightLayoutItem.setChecked(true);
            break;
        }

        final MenuItem smallSizeItem = menu.findItem(R.id.menu_display_size_small);
        final MenuItem normalSizeItem = menu.findItem(R.id.menu_display_size_normal);
        final MenuItem largeSizeItem = menu.findItem(R.id.menu_display_size_large);
        DisplaySize size = MapConfig.getButtonStyleConfig().getButtonSize();
        // Same as above for button size: SMALL, NORMAL or LARGE marks its item, and any other
        // value marks none.
        switch (size) {
            case SMALL:
                smallSizeItem.setChecked(true);
            break;
            case NORMAL:
                normalSizeItem.setChecked(true);
            break;
            case LARGE:
                largeSizeItem.setChecked(true);
            break;
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Each handled item is checked at once in the UI, and the setting is stored later
                // on a background thread, so the check mark shows before storage finishes. Every
                // path, including unknown ids, returns false.
                switch (item.getItemId()) {
                    case R.id.map_button_layout_default: //Default
                        defaultLayoutItem.setChecked(true);
                        changeLayout(MapButtonLayout.DEFAULT);
                    break;
                    case R.id.map_button_layout_bottom://Bottom
                        bottomLayoutItem.setChecked(true);
                        changeLayout(MapButtonLayout.BOTTOM);
                    break;
                    case R.id.map_button_layout_right://Right
                        rightLayoutItem.setChecked(true);
                        changeLayout(MapButtonLayout.RIGHT);
                    break;
                    case R.id.menu_display_size_small: //Small
                        smallSizeItem.setChecked(true);
                        changeSize(DisplaySize.SMALL);
                    return false;
                    case R.id.menu_display_size_normal://Normal
                        normalSizeItem.setChecked(true);
                        changeSize(DisplaySize.NORMAL);
                    return false;
                    case R.id.menu_display_size_large://Large
                        largeSizeItem.setChecked(true);
                        changeSize(DisplaySize.LARGE);
                    return false;
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Writes the layout on an ASYNC thread and calls notifyChange from that same thread. The task
     * name is the page name plus the method, for example "MapUiConfig.changeLayout()".
     */
    private void changeLayout(@NonNull final MapButtonLayout layout) {
        UiUtil.runOnThread(getPageName() + ".changeLayout()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                MapConfig.getButtonStyleConfig().setButtonLayout(layout);
                notifyChange("changeLayout");
            }
        });
    }

    /**
     * Same pattern as changeLayout, for button size; the task is named "MapUiConfig.changeSize()".
     */
    private void changeSize(@NonNull final DisplaySize size) {
        UiUtil.runOnThread(getPageName() + ".changeSize()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                MapConfig.getButtonStyleConfig().setButtonSize(size);
                notifyChange("changeSize");
            }
        });
    }

    /**
     * Factory used by createModel; each call returns a new model in NEED_LOAD state.
     */
    @NonNull
    public MapUiConfigModel createConfig(Uri parameters) {
        return new MapUiConfigModel(parameters);
    }

    /**
     * Marks the model NORMAL, then installs the route layer and the track layer in that order. It
     * sets the initial camera to a bound around three sample points and notifies once.
     */
    @Override
    protected void loadData() {
        ((MapUiConfigModel) getModel()).setStatus(Model.LoadState.NORMAL);
        final MapTangramModel mapModelDirect = mapBox.getModelDirect();
        // buildRouteLayers assigns routeLayers itself, and the next line passes that field to the
        // map; updateVisibility does the same for trackLayers.
        buildRouteLayers(true);
        mapModelDirect.setLayers(routeLayers);
        updateVisibility(true);
        mapModelDirect.setLayers(trackLayers);
        // The bound covers the first, last and middle points. For a track of 11 points those are
        // indexes 0, 10 and 5, since 11 / 2 rounds down; a one-point track gives index 0 three
        // times.
        final MapBound.MapBoundBuilder boundBuilder = new MapBound.MapBoundBuilder();
        boundBuilder.includePoint(bookStore.getLongitude(0), bookStore.getLatitude(0), bookStore.getAltitude(0));
        boundBuilder.includePoint(//
                bookStore.getLongitude(bookStore.length - 1),//
                bookStore.getLatitude(bookStore.length - 1),//
                bookStore.getAltitude(bookStore.length - 1));
        boundBuilder.includePoint(//
                bookStore.getLongitude(bookStore.length / 2),//
                bookStore.getLatitude(bookStore.length / 2),//
                bookStore.getAltitude(bookStore.length / 2));
        // The bound becomes the map's initial camera status, wrapped in a MapUpdate.
        mapModelDirect.setInitialStatus(new MapUpdate.MapUpdateBuilder().setBound(boundBuilder.build()).build());
        notifyChange("loadData");
    }

    /**
     * Runs after a route style is saved. Any previous layer is removed before a new
     * layer is built from the sample track and added.
     */
    void releaseView() {
        final MapTangramModel mapModelDirect = mapBox.getModelDirect();
        // routeLayers is null only before loadData has built the first route layer.
        if (routeLayers != null) {
            mapModelDirect.removeLayer(routeLayers);
        }
        // buildRouteLayers has already assigned routeLayers, so this assignment stores the same
        // object again.
        routeLayers = buildRouteLayers(true);
        mapModelDirect.setLayers(routeLayers);
        notifyChange("onRouteConfigChange");
    }

    /**
     * Track counterpart of releaseView. MapUiConfigView calls it after a track style is saved: it
     * removes any current track layer, builds a new one from the same sample track, sets it and
     * notifies "onTrackConfigChange".
     */
    void scheduleEvent() {
        final MapTangramModel mapModelDirect = mapBox.getModelDirect();
        if (trackLayers != null) {
            mapModelDirect.removeLayer(trackLayers);
        }
        trackLayers = updateVisibility(true);
        mapModelDirect.setLayers(trackLayers);
        notifyChange("onTrackConfigChange");
    }

    /**
     * Wraps a new RouteLayer over the shared sample TrackData with EntityLayer.createLayer, stores
     * it in routeLayers and returns it.
     */
    private EntityLayer<RouteLayer> buildRouteLayers(boolean hasLabels) {
        routeLayers = EntityLayer.createLayer(new RouteLayer(bookStore));
        return routeLayers;
    }

    /**
     * Wraps a new TrackLayer over the shared sample TrackData, stores it in trackLayers and
     * returns it.
     */
    private EntityLayer<TrackLayer> updateVisibility(boolean isTrackVisible) {
        trackLayers = EntityLayer.createLayer(new TrackLayer(bookStore));
        return trackLayers;
    }

    /**
     * Nullable because mapBox is set only when createPlugins runs; MapUiConfigView checks for null
     * before using it.
     */
    @Nullable
    protected final MapTangramFragment getMapBox() {
        return mapBox;
    }

    @NonNull
    @Override
    public String getPageName() {
        // Also prefixes async task names and the map-type request code key, for example
        // "MapUiConfig.changeMapType".
        return "MapUiConfig";
    }
}
