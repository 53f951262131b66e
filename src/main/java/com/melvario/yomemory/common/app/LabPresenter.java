/*
 * Builds the lab settings screen from the current app configuration and keeps its switches and map
 * engine choice in step with stored settings. createView shows or hides each optional section by a
 * flag in the lab config, wraps each visible setting in a SwitchItemView and collects it in
 * configItems; the map engine section uses a SelectionGroup instead. Saving, restoring and
 * teardown all walk configItems, so they act only on what createView registered. Model events push
 * the configured map engine into the selector, while user taps write it out.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.config.AppConfig;
import com.melvario.yomemory.common.config.AppConfigLoader;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.config.SwitchItemView;
import com.melvario.yomemory.common.config.SwitchSetting;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapProvider;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Message2;
import org.melvario.model.Pair;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.Selectable2;
import org.melvario.ui.SelectionGroup;
import org.melvario.ui.StateHandler;
import org.melvario.ui.UiUtil;

public class LabPresenter extends FragmentView<LabConfigHolder> implements StateHandler {

    /**
     * Null unless the map engine section is shown; onModelEvent skips syncing while it is null.
     */
    @Nullable
    private SelectionGroup mapEngineSelector;

    /**
     * Filled by createView in display order and cleared in onDestroyView, so a recreated view does
     * not keep stale items.
     */
    private final List<SwitchItemView> configItems = new ArrayList<SwitchItemView>();

    /**
     * Set only when the storage directory section is shown, which is also the only case where a
     * BookDirConfigItem exists to use it.
     */
    @Nullable
    private SwitchItemView storageDirConfigItem;

    public LabPresenter(@NonNull LabPage page) {
        super(page);
    }

    @Override
    public void onDestroyView() {
        // Each item is stopped before the list is cleared, because createView only appends and
        // never clears.
        for (SwitchItemView item : configItems) {
            item.stop();
        }
        configItems.clear();
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
        for (SwitchItemView item : configItems) {
            item.restoreState(savedInstanceState);
        }
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        for (SwitchItemView item : configItems) {
            item.saveState(outState);
        }
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the container argument is not used and no parent layout
        // params are applied to the root.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.lab_page, null);

        AppConfig appConfig = AppConfigLoader.getCurrent();

        AppConfig.LabConfig labConfig = appConfig == null ? null : appConfig.getLab();
        // With no app config or no lab section, all children are removed and an empty root is
        // returned, leaving configItems empty and the selector null.
        if (labConfig == null) {
            root.removeAllViews();
            return root;
        }

        final View bookDirConfigBox = findView(root, R.id.book_dir_config_box);
        // Each optional section follows one pattern: the flag shows the box and registers a
        // switch, otherwise the box is hidden and nothing is registered.
        if (labConfig.storageDir) {
            bookDirConfigBox.setVisibility(View.VISIBLE);
            // The four messages form two label and hint pairs for the two switch states; the state
            // itself comes from BookDirConfigItem, whose setChecked asks for confirmation first.
            storageDirConfigItem = new SwitchItemView(findView(root, R.id.book_dir_box),
                    new BookDirConfigItem(),
                    Message2.ofResId(R.string.book_dir_config_app), Message2.ofResId(R.string.book_dir_config_app_hint),
                    Message2.ofResId(R.string.book_dir_config_sdcard), Message2.ofResId(R.string.book_dir_config_sdcard_hint)
            );
            configItems.add(storageDirConfigItem);
        } else {
            bookDirConfigBox.setVisibility(View.GONE);
        }

        // The Google map switch has no lab flag and is added whenever a lab config exists.
        configItems.add(new SwitchItemView(findView(root, R.id.lab_google_box),
                MapConfig.getScopedSetting(MapConfig.googleEnabled),
                Message2.ofResId(R.string.google_map_disable), Message2.ofResId(R.string.google_map_disable_description),
                Message2.ofResId(R.string.google_map_enable), Message2.ofResId(R.string.google_map_enable_description)
        ));

        final View mapClusterConfigBox = findView(root, R.id.lab_map_cluster_config_box);
        if (labConfig.mapCluster) {
            mapClusterConfigBox.setVisibility(View.VISIBLE);
            configItems.add(new SwitchItemView(findView(root, R.id.lab_map_cluster_box),
                    MapConfig.getScopedSetting(MapConfig.clusterEnabled),
                    Message2.ofResId(R.string.map_cluster_disable), Message2.ofResId(R.string.map_cluster_disable_description),
                    Message2.ofResId(R.string.map_cluster_enable), Message2.ofResId(R.string.map_cluster_enable_description)
            ));
        } else {
            mapClusterConfigBox.setVisibility(View.GONE);
        }

        final View mapSuperConfigBox = findView(root, R.id.lab_map_super_config_box);
        if (labConfig.mapAllData) {
            mapSuperConfigBox.setVisibility(View.VISIBLE);
            configItems.add(new SwitchItemView(findView(root, R.id.lab_map_all_data_box),
                    MapConfig.getScopedSetting(MapConfig.allDataEnabled),
                    Message2.ofResId(R.string.map_all_data_disable), Message2.ofResId(R.string.map_all_data_disable_description),
                    Message2.ofResId(R.string.map_all_data_enable), Message2.ofResId(R.string.map_all_data_enable_description)
            ));
        } else {
            mapSuperConfigBox.setVisibility(View.GONE);
        }

        final View mapEngineConfigBox = findView(root, R.id.lab_map_engine_config_box);
        if (labConfig.googleMapEngine) {
            mapEngineConfigBox.setVisibility(View.VISIBLE);
            // Each pair is a radio view id with its box id; applyMapEngine matches the first ids
            // of these pairs.
            mapEngineSelector = SelectionGroup.createFromPairs(root, true, new Selectable2.OnCheckChangeListener<Integer>() {
                @Override
                public boolean onCheckChanged(Selectable2<Integer> selectable, boolean checked, boolean fromUser) {
                    // Changes not made by the user return false without touching config, so only
                    // user taps change the stored engine, and unchecking writes nothing.
                    if (!fromUser) {
                        return false;
                    }

                    if (checked) {
                        applyMapEngine(selectable.getId().intValue());
                    }
                    return true;
                }
            }, new Pair<Integer, Integer>(R.id.map_engine_default, R.id.map_engine_default_box),
                    new Pair<Integer, Integer>(R.id.map_engine_google, R.id.map_engine_google_box),
                    new Pair<Integer, Integer>(R.id.map_engine_amap, R.id.map_engine_amap_box));
        } else {
            mapEngineConfigBox.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Any model event resyncs the selection from the stored engine; nothing happens if the
        // engine section was never built.
        if (mapEngineSelector != null) {
            mapEngineSelector.setSelectedId(currentMapEngineViewId());
        }
    }

    private int currentMapEngineViewId() {
        int viewId;
        // Example: a stored AMAP engine selects map_engine_amap, while OSM and any other value
        // fall back to map_engine_default.
        switch (MapConfig.getLayerConfig().getMapEngine()) {
            case GOOGLE:
                viewId = R.id.map_engine_google;
                break;
            case AMAP:
                viewId = R.id.map_engine_amap;
                break;
            case OSM:
            default:
                viewId = R.id.map_engine_default;
                break;
        }
        return viewId;
    }

    private MapProvider applyMapEngine(int selectedId) {
        MapProvider map;
        // Inverse of currentMapEngineViewId; an id outside the three radios falls back to OSM.
        switch (selectedId) {
            case R.id.map_engine_amap:
                map = MapProvider.AMAP;
                break;
            case R.id.map_engine_google:
                map = MapProvider.GOOGLE;
                break;
            case R.id.map_engine_default:
            default:
                map = MapProvider.OSM;
                break;
        }

        MapConfig.getLayerConfig().setMapEngine(map);

        return map;
    }

    /**
     * Switch setting bound to ConfigKeys.bookInstallSdcard whose setChecked shows a yes/no dialog
     * instead of storing the value at once.
     */
    private class BookDirConfigItem extends SwitchSetting.AppSwitchSetting {

        public BookDirConfigItem() {
            super(ConfigKeys.bookInstallSdcard);
        }

        @Override
        public void setChecked(final boolean checked) {
            // Without an owning page or host activity the request is dropped silently and nothing
            // is changed.
            final LabPage labPage = (LabPage) LabPresenter.this.getOwner();
            if (labPage == null) {
                return;
            }

            final FragmentActivity activity = labPage.getHostActivity();
            if (activity == null) {
                return;
            }

            UiUtil.showYesNoDialog(labPage, activity,
                    Message2.ofResId(R.string.book_dir_config_confirm_title),
                    Message2.ofResId(R.string.book_dir_config_confirm_msg),
                    labPage.createRequestCode(labPage.getPageName() + "changeBookDir",
                            new ActivityResultCallback.MainThreadResultCallback() {
                                @Override
                                public void onActivityResult(
                                        int resultCode, @Nullable Intent data) {
                                    // Only an OK result moves the book directory; any other result
                                    // leaves everything as it was.
                                    if (Activity.RESULT_OK != resultCode) {
                                        return;
                                    }

                                    BookFactory.changeBookDir(labPage, checked);
                                    // storageDirConfigItem is set in the same branch that creates
                                    // this item, so it is non-null here; refresh re-reads the
                                    // switch after the directory change.
                                    assert storageDirConfigItem != null;
                                    storageDirConfigItem.refresh();
                                }
                            })
            );
        }
    }
}
