/*
 * Builds the map config page's UI: a DrawerLayout with map buttons chosen by the stored button
 * layout, and a right-side drawer. The drawer holds route and track line-style editors and the tag
 * icon picker. createView inflates the drawer and its content and registers on the EventBus.
 * onModelEvent rebuilds every button and refreshes both editors and the icon picker from settings.
 * The lock button toggles a scoped auto-lock setting, with an optional snackbar hint. Saving a
 * line style closes the drawer and asks MapUiConfigPage to rebuild that layer. onDestroyView
 * unregisters from the bus.
 */
package com.melvario.yomemory.common.map.config;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.map.layer.MapConfigEditor;
import com.melvario.yomemory.common.config.SwitchSetting;
import com.melvario.yomemory.common.map.MapButtons;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.layer.base.MapTypePickDialog;
import com.melvario.yomemory.common.map.position.MapButtonLayout;
import com.melvario.yomemory.common.ui.AnimatedFloat;
import com.melvario.yomemory.common.ui.Ranged;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.TextHighlighter;
import org.melvario.ui.UiUtil;

public class MapUiConfigView extends FragmentView<MapUiConfigModel> {

    /**
     * Scoped settings shared by all instances. lockTabConfig is the auto-lock flag that the lock
     * button flips, and detailConfig decides whether a hint snackbar follows each flip.
     */
    private static final SwitchSetting.ScopedSwitchSetting lockTabConfig = MapConfig
            .getScopedSetting(MapConfig.autoLock);
    private static final SwitchSetting.ScopedSwitchSetting detailConfig = MapConfig
            .getScopedSetting(MapConfig.showHint);


    /**
     * Root view, set in createView; openDrawer, closeDrawer and bindButtons need it to be set.
     */
    @Nullable
    private DrawerLayout drawer;
    /**
     * Replaced on every bindButtons call, because the buttons are rebuilt; onLockTabConfigChange
     * updates whichever button is current.
     */
    @Nullable
    private ImageView lockButton;
    private PolylineConfigHelper polylineHelper;
    private MapTagIconConfig tagIconConfig;

    public MapUiConfigView(@NonNull FragmentController<MapUiConfigModel, ?> controller) {
        super(controller);
    }

    @Override
    public void onDestroyView() {
        // Matches the register in createView; the bus keeps a reference to registered subscribers
        // until they are unregistered.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public ViewGroup createView(//
            @NonNull LayoutInflater inflater, ViewGroup view) {
        final MapUiConfigPage page = (MapUiConfigPage) getOwner();
        // Without an owning page nothing is built, and null is returned.
        if (page == null) {
            return null;
        }
        // Inflated without a parent; this DrawerLayout is the view returned to the fragment.
        drawer = (DrawerLayout) inflater.inflate(R.layout.map_page_common, null, false);

        // A click on the pick-margin view closes the right-side drawer.
        drawer.findViewById(R.id.map_common_layer_pick_margin).setOnClickListener(//
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        drawer.closeDrawer(Gravity.RIGHT);
                    }
                });
        final ViewGroup pickBox = (ViewGroup) findView(drawer, R.id.map_common_layer_pick_box);
        final View filterConfig = inflater.inflate(R.layout.map_filter_config, null, false);
        // The filter config layout fills the pick box and holds the line editors and tag icon
        // picker looked up below.
        pickBox.addView(filterConfig, ViewGroup.LayoutParams.MATCH_PARENT, //
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The helper binds its editors and fills both rows from the current style state straight
        // away.
        polylineHelper = new PolylineConfigHelper(this, filterConfig);
        tagIconConfig = new MapTagIconConfig(
                filterConfig.findViewById(R.id.map_tag_icon_config));
        // Enables the main-thread @Subscriber handler onLockTabConfigChange for posted LockState
        // events.
        EventBus.getDefault().register(this);
        return drawer;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Buttons are torn down and rebuilt on every model event, which is how a layout or size
        // change from the toolbar shows up.
        bindButtons();
        polylineHelper.refresh();
        tagIconConfig.refreshSelection();
    }

    /**
     * Rebuilds the button bar from scratch. It clears the button box and inflates the layout
     * resource of the stored MapButtonLayout. It then creates the lock, locate, filter and ground
     * buttons plus a zoom control, and wires each click. Returns early when there is no owning
     * page or host activity.
     */
    @SuppressWarnings("ConstantConditions")
    void bindButtons() {
        final MapUiConfigPage page = (MapUiConfigPage) getOwner();
        if (page == null) {
            return;
        }
        if (page.getHostActivity() == null) {
            return;
        }
        final ViewGroup parent = drawer;
        final ViewGroup buttonBox = (ViewGroup) findView(parent, R.id.map_common_button_box);
        buttonBox.removeAllViews();
        final MapButtonLayout mapButtonLayout = MapConfig.getButtonStyleConfig().getButtonLayout();
        final View buttonBarLayout = LayoutInflater.from(parent.getContext()).inflate(//
                mapButtonLayout.getLayout(), null);
        buttonBox.addView(buttonBarLayout, ViewGroup.LayoutParams.MATCH_PARENT, //
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Each MapButtons factory returns a wrapper view whose clickable image carries the shared
        // id map_default_button_btn.
        final ViewGroup lockButtonParent = (ViewGroup) MapButtons.createLockButton(parent);
        lockButton = (ImageView) findView(lockButtonParent, R.id.map_default_button_btn);
        // Sets the icon for the new button at once; null is passed because the handler never reads
        // its argument.
        onLockTabConfigChange(null);
        //noinspection ConstantConditions
        lockButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                showLockDialog();
                return true;
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Flips the setting: going from unlocked to locked gives newConfig true. The icon
                // is then updated, and the hint text is built from the new value.
                final boolean newConfig = !lockTabConfig.isChecked();
                lockTabConfig.setChecked(newConfig);
                onLockTabConfigChange(null);
                // The snackbar shows only while the hint setting is on; its action opens the same
                // lock dialog as a long press.
                if (detailConfig.isChecked()) {
                    UiUtil.showSnackBar(page, Message2.of(buildLockHint(newConfig)), //
                            Message2.ofResId(R.string.common_detail), //
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v1) {
                                    showLockDialog();
                                }
                            });
                }
            }
        });

        final ViewGroup locationButtonParent = (ViewGroup) MapButtons.createLocateButton(parent);
        //noinspection ConstantConditions
        findView(locationButtonParent, R.id.map_default_button_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Locating is not offered on this page; the button only shows a toast.
                        UiUtil.showToast(R.string.map_location_unsupported);
                    }
                });

        final ViewGroup filterButtonParent = (ViewGroup) MapButtons.createFilterButton(parent);
        //noinspection ConstantConditions
        findView(filterButtonParent, R.id.map_default_button_btn).setOnClickListener(//
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Opens the right-side drawer that holds the style editors and icon
                        // picker.
                        openDrawer();
                    }
                });

        final ViewGroup groundButtonParent = (ViewGroup) MapButtons.createGroundButton(parent);
        //noinspection ConstantConditions
        findView(groundButtonParent, R.id.map_default_button_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Opens the base map type picker dialog.
                        openMapTypePicker();
                    }
                });


        final MapTangramFragment mapBox = page.getMapBox();
        // Null before createPlugins has run, in which case no zoom control is added.
        if (mapBox != null) {
            final AnimatedFloat zoomBar = MapButtons.addZoomControl((Ranged) mapBox.getContentView(),
                    parent);
            // The zoom bar starts at the map's current zoom and then follows the content view
            // through the zoom listener.
            zoomBar.setValue(mapBox.getMapStatus().getZoom());
            mapBox.getContentView().setZoomListener(zoomBar);
        }
    }

    /**
     * Sets the lock icon from the stored setting. It is called directly with null after changes
     * here, and by the bus for posted LockState events. It does nothing once the fragment is
     * detached, and it needs lockButton to be set by bindButtons.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    private void onLockTabConfigChange(LockState state) {
        if (getActivity() == null) {
            return;
        }
        @DrawableRes int icon = lockTabConfig.isChecked() ? //
                R.drawable.ic_lock_white_24dp : //
                R.drawable.ic_lock_open_white_24dp;
        lockButton.setImageResource(icon);
    }

    private void showLockDialog() {
        LockTabConfigDialog.show((MapUiConfigPage) getOwner());
    }

    /**
     * Shows MapTypePickDialog with a title and a null old value. The result comes back through a
     * request code that the page registers under "MapUiConfig.changeMapType". On a pick, the map
     * fragment reloads its base map type and the buttons are rebuilt.
     */
    final void openMapTypePicker() {
        final MapUiConfigPage page = (MapUiConfigPage) getOwner();
        if (page == null) {
            return;
        }
        final Activity activity = page.getHostActivity();
        if (activity == null) {
            return;
        }
        final MapTypePickDialog dialog = new MapTypePickDialog();
        Bundle arguments = new Bundle();
        String title = activity.getString(R.string.map_ground_pick_title);
        arguments.putString("title", title);
        final String value = null;
        arguments.putString("old_value", value);
        dialog.setArguments(arguments);
        dialog.setTargetFragment(page, page.createRequestCode(page.getPageName() + //
                ".changeMapType", new ActivityResultHandler.MainResultHandler() {

            @Override
            protected void onValueSelected(@NonNull String value) {
                final MapTangramFragment mapBox = page.getMapBox();
                if (mapBox == null) {
                    return;
                }
                mapBox.updateBaseMapType();
                bindButtons();
            }
        }));
        dialog.show(page.getFragmentManager(), "changeMapType");
    }

    /**
     * Builds the snackbar text. The option name, auto or manual, is formatted into
     * page_tab_lock_option_hint, and that name is highlighted with color_318_green for auto or
     * color_318_red for manual. Returns an empty string if the fragment is detached.
     */
    private CharSequence buildLockHint(boolean isAutoLock) {
        final Activity activity = getActivity();
        if (activity == null) {
            return "";
        }
        final String hintText = activity.getString(isAutoLock ? //
                R.string.page_tab_lock_option_auto : //
                R.string.page_tab_lock_option_manual);
        @ColorRes final int colorRes = isAutoLock ? //
                R.color.color_318_green : //
                R.color.color_318_red;

        return TextHighlighter.highlight(//
                activity.getString(R.string.page_tab_lock_option_hint, hintText), //
                hintText, activity, colorRes, 0);
    }

    /**
     * Returns whether the drawer was open before the call, so false means it has just been opened.
     */
    final boolean openDrawer() {
        final boolean open = drawer.isDrawerOpen(Gravity.RIGHT);
        if (!open) {
            drawer.openDrawer(Gravity.RIGHT);
        }
        return open;
    }

    /**
     * Returns true only if the drawer was open and is now closing; MapUiConfigPage uses this as
     * the back-press result.
     */
    boolean closeDrawer() {
        final boolean open = drawer.isDrawerOpen(Gravity.RIGHT);
        if (open) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
        return open;
    }


    /**
     * Style row with a title. bindPolyline fills the swatch, width and dashed text through
     * bindStyle, then sets the title resolved from a Message2.
     */
    public static class PolylineConfigItem extends PolylineConfigHolder {

        final TextView titleText;

        public PolylineConfigItem(//
                @NonNull View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.map_polyline_config_title);
        }

        public void bindPolyline(//
                @NonNull Message2 title, int color, int width, boolean dashed) {
            super.bindStyle(color, width, dashed);
            titleText.setText(DrawableFactory.resolve(title));
        }
    }

    /**
     * Links the route and track rows to MapConfigEditor. refresh copies the editor state into the
     * rows, and each save closes the drawer and asks the page to rebuild the matching map layer.
     */
    private static class PolylineConfigHelper
            extends MapConfigEditor<MapUiConfigView> {

        private final PolylineConfigItem routeView;
        private final PolylineConfigItem trackView;

        public PolylineConfigHelper(@NonNull MapUiConfigView owner, View itemView) {
            super(owner);
            routeView = new PolylineConfigItem(itemView.findViewById(R.id.map_polyline_config_route));
            trackView = new PolylineConfigItem(itemView.findViewById(R.id.map_polyline_config_track));
            bindEditors(routeView, trackView);
            // Fills both rows once, so they show values before any model event arrives.
            refresh();
        }

        public void refresh() {
            onRouteConfigChanged();
            onTrackConfigChanged();
        }

        @Override
        protected void onRouteConfigChanged() {
            routeView.bindPolyline(state.routeLabel, state.routeColor, state.routeWidth, state.routeEnabled);
        }

        @Override
        protected void onTrackConfigChanged() {
            trackView.bindPolyline(state.trackLabel, state.trackColor, state.trackWidth, state.trackEnabled);
        }

        @Override
        protected void saveRouteConfig() {
            // The base save runs even when no page owns the view; only the drawer close and the
            // layer rebuild need the page.
            super.saveRouteConfig();
            final MapUiConfigPage page = (MapUiConfigPage) owner.getOwner();
            if (page == null) {
                return;
            }
            owner.closeDrawer();
            page.releaseView();
        }

        @Override
        protected void saveTrackConfig() {
            // Track counterpart: after the base save, closes the drawer and has the page rebuild
            // the track layer.
            super.saveTrackConfig();
            final MapUiConfigPage page = (MapUiConfigPage) owner.getOwner();
            if (page == null) {
                return;
            }
            owner.closeDrawer();
            page.scheduleEvent();
        }
    }
}
