/*
 * Builds and drives a map page's right-side drawer, which hosts a filter panel, together with the
 * map control buttons. createView inflates the layout, binds the drawer listener and attaches the
 * controls presenter, whose delegate reads the locating state, locate mode and selected books from
 * the model and asks the owning page for the map fragment and location. Each model event refreshes
 * the base map type and controls, then rebuilds the panel on the first event after a view is
 * created, or on the 0x100 and 0x200 change bits; while the drawer is visible those bits are saved
 * in the drawer listener and acted on when it closes. Layer, route and track changes close the
 * drawer and pass the owner's work to UiUtil.runOnThread in ASYNC mode, and a tag pick sets the
 * model's selected tag and refreshes the owner's filter listener.
 */
package com.melvario.yomemory.common.book.ui.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.FilterLayoutSpec;
import com.melvario.yomemory.common.book.ui.filter.PickPresenterBase;
import com.melvario.yomemory.common.book.ui.tag.node.MergerProvider;
import com.melvario.yomemory.common.book.ui.tag.node.TagMerger;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.layer.LayerProvider;
import com.melvario.yomemory.common.book.ui.map.layer.VisibleFilterLayer;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.DrawerHelper;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public abstract class MapDrawerPage<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions,
        M extends BaseMapPage<T, F>>
        extends FragmentView<M> implements MergerProvider,
        LayerProvider<T, F, M> {
    @NonNull
    protected final VisibleFilterLayer<T, F, M> layerController;
    /**
     * Holds the change bits that arrive while the drawer is open; onModelEvent writes them and
     * onDrawerClosed consumes them.
     */
    private final DrawerStateListener drawerListener = new DrawerStateListener();
    private final MapControlsPresenter locator;
    private final TagMerger selectionListener = new ObjectPickListener();
    private DrawerLayout drawer;
    private View layerPickMargin;
    private LinearLayout layerPickBox;
    /**
     * False until the first model event after a view is created builds the panel; onDestroyView
     * sets it back so a recreated view gets a fresh panel.
     */
    private boolean initialized = false;

    public MapDrawerPage(@NonNull final BookItemMapPage<T, F, M, ?> owner) {
        super(owner);
        this.layerController = new VisibleFilterLayer<>(this);
        this.locator = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Override
            public boolean isLocateEnabled() {
                return true;
            }

            // The controls count as locked whenever the model's locating flag is set.
            @Override
            public boolean isLocked() {
                return getModel().isLocating();
            }

            @Override
            public int getLayerIndex() {
                return R.id.map_common_button_box;
            }

            @Override
            @Nullable
            public MapTangramFragment getLayer() {
                // The map fragment comes from owner.getMapBox(), and null is allowed.
                return owner.getMapBox();
            }

            // Copies the books of the current pick selection into a new list rather than handing
            // out the selection's own collection.
            @Override
            @NonNull
            public List<EncryptedBook> getBooks() {
                return new ArrayList<>(getModel().getPickState().getSelection().getBooksById().values());
            }

            @Override
            public void onMenuClick() {
                openDrawer();
            }

            @Override
            @NonNull
            public UpdatePolicy getMode() {
                return getModel().getLocateMode();
            }

            // Location is requested from the owner with the "MANUAL" tag, passing on whether a
            // dialog may be shown; the result may be null.
            @Override
            @Nullable
            public ProviderLocation getLocation(final boolean showDialog) {
                return owner.startLocation("MANUAL", showDialog);
            }
        });
    }

    @Override
    @NonNull
    public final VisibleFilterLayer<T, F, M> getLayer() {
        return layerController;
    }

    /**
     * Returns null when no owner is attached. The root of map_page_common is cast directly to
     * DrawerLayout, so the layout's root must be one, and the drawer is bound to the margin view
     * only when shouldDockDrawer returns true. drawer and layerPickBox are set only here, so
     * openDrawer, closeDrawer and refreshPanel must not run before this.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public final ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        if (null == getOwner()) return null;
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.map_page_common, null, false);
        drawer = (DrawerLayout) root;
        drawer.addDrawerListener(drawerListener);
        layerPickMargin = findView(root, R.id.map_common_layer_pick_margin);
        if (shouldDockDrawer()) DrawerHelper.bindDrawer(drawer, layerPickMargin, Gravity.RIGHT);
        locator.attach(root);
        layerPickBox = (LinearLayout) findView(root, R.id.map_common_layer_pick_box);
        return root;
    }

    protected boolean shouldDockDrawer() {
        return false;
    }

    /**
     * Returns whether the drawer was already open; it is opened only when it was closed, so true
     * means nothing changed.
     */
    @SuppressLint("RtlHardcoded")
    protected final boolean openDrawer() {
        final boolean opened = drawer.isDrawerOpen(Gravity.RIGHT);
        if (!opened) drawer.openDrawer(Gravity.RIGHT);
        return opened;
    }

    /**
     * Returns whether the drawer was open before the call, and closes it only in that case.
     */
    @SuppressLint("RtlHardcoded")
    public boolean closeDrawer() {
        final boolean opened = drawer.isDrawerOpen(Gravity.RIGHT);
        if (opened) drawer.closeDrawer(Gravity.RIGHT);
        return opened;
    }

    /**
     * The drawer is closed on the calling thread first; the owner is read once before the task is
     * posted, and the task calls collectPagesForState on that same owner through
     * UiUtil.runOnThread in ASYNC mode.
     */
    public final void onLayerVisibleChange(@NonNull final ObjectType b) {
        closeDrawer();
        final BookItemMapPage<T, F, M, ?> owner = getOwner();
        if (null == owner) return;
        UiUtil.runOnThread("onLayerVisibleChange()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                owner.collectPagesForState(b);
            }
        });
    }

    /**
     * Same order as onLayerVisibleChange: close the drawer, check the owner, then post
     * onRouteColorChange.
     */
    public final void onRouteConfigChange() {
        closeDrawer();
        final BookItemMapPage<T, F, M, ?> owner = getOwner();
        if (null == owner) return;
        UiUtil.runOnThread("onRouteConfigChange()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                owner.onRouteColorChange();
            }
        });
    }

    /**
     * Same order again, ending in the owner's onTrackColorChange.
     */
    public final void onTrackConfigChange() {
        closeDrawer();
        final BookItemMapPage<T, F, M, ?> owner = getOwner();
        if (null == owner) return;
        UiUtil.runOnThread("onTrackConfigChange()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                owner.onTrackColorChange();
            }
        });
    }

    protected abstract void onLayerPanelRequested();

    @NonNull
    protected abstract PickPresenterBase<M> getPanelConfig();

    /**
     * Does nothing without an activity. The old panel is removed before the new one is built, so a
     * null result from createPanelView leaves the box empty.
     */
    public void refreshPanel() {
        final FragmentActivity activity = getActivity();
        if (null == activity) return;
        layerPickBox.removeAllViews();
        final View panelView = createPanelView(activity);
        if (null != panelView) layerPickBox.addView(panelView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Resetting initialized makes the next model event after the view is recreated build the panel
     * again and drop any pending drawer bits.
     */
    @Override
    public void onDestroyView() {
        locator.detach();
        initialized = false;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Events are ignored until an owner with a host activity is present; these early returns
        // skip clearChanges, so the model's change bits stay set for a later event.
        final BookItemMapPage<T, F, M, ?> owner = getOwner();
        //noinspection ConstantConditions
        if (null == owner) return;
        if (null == owner.getHostActivity()) return;
        final M model = getModel();

        // Without a map fragment neither the base map type nor the controls are refreshed for this
        // event.
        final MapTangramFragment mapFragment = owner.getMapBox();
        if (null != mapFragment) {
            mapFragment.updateBaseMapType();
            this.locator.refresh();
        }

        // The first event after a view is created builds the panel whatever the change bits say,
        // and drops bits saved for the previous view.
        if (!initialized) {
            refreshPanel();
            initialized = true;
            drawerListener.pendingFlags = 0;
        } else if (drawer.isDrawerVisible(Gravity.RIGHT)) {
            // an open drawer is rebuilt only after it closes
            if (model.isChanged(0x100)) {
                // 0x100 wins over 0x200. Pending bits accumulate, so every event seen while the
                // drawer is open counts toward what runs on close.
                drawerListener.pendingFlags |= 0x100;
            } else if (model.isChanged(0x200)) {
                drawerListener.pendingFlags |= 0x200;
            }
        } else {
            // With the drawer hidden the bits are acted on at once: 0x100 rebuilds the whole
            // panel, otherwise 0x200 calls onLayerPanelRequested; with neither bit set nothing is
            // rebuilt.
            if (model.isChanged(0x100)) {
                refreshPanel();
            } else if (model.isChanged(0x200)) {
                onLayerPanelRequested();
            }
        }
        // The model's change bits are cleared after every handled event, which is why a visible
        // drawer must copy them into pendingFlags instead of reading them when it closes.
        model.markShown();
        model.clearChanges();
    }

    /**
     * A panel spec id of 0 means that box is absent. Example: a spec with topBoxId set and
     * bottomBoxId 0 gets the top pickers added while the views put into the bottom list are
     * discarded. When all three ids are 0 the inflated view is returned before showPicker is ever
     * called.
     */
    @Nullable
    protected final View createPanelView(@NonNull final Activity activity) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final FilterLayoutSpec spec = getPanelConfig().getRenderer();

        final ViewGroup view = (ViewGroup) inflater.inflate(spec.layoutId, null);
        final ViewGroup layerTopBox = 0 == spec.topBoxId ? null :
                (ViewGroup) findView(view, spec.topBoxId);
        final ViewGroup layerBottomBox = 0 == spec.bottomBoxId ? null :
                (ViewGroup) findView(view, spec.bottomBoxId);
        final View layerMiddleLine = 0 == spec.middleLineId ? null
                : findView(view, spec.middleLineId);

        // Both boxes are emptied first, so after filling they hold only the picker views.
        if (null != layerTopBox) layerTopBox.removeAllViews();
        if (null != layerBottomBox) layerBottomBox.removeAllViews();
        if (null == layerTopBox && null == layerBottomBox && null == layerMiddleLine) return view;

        final List<View> pickViewsTop = new ArrayList<>();
        final List<View> pickViewsBottom = new ArrayList<>();
        fillPanels(activity, pickViewsTop, pickViewsBottom, layerMiddleLine);

        if (null != layerTopBox || null != layerBottomBox) {
            if (null != layerTopBox) {
                for (final View v : pickViewsTop) {
                    if (null == v) continue;
                    // Null picker views are skipped.
                    layerTopBox.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            if (null != layerBottomBox) {
                for (final View v : pickViewsBottom) {
                    if (null == v) continue;
                    layerBottomBox.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
        return view;
    }

    protected final void fillPanels(@NonNull final Activity activity,
                                    @NonNull final List<View> pickViewsTop,
                                    @NonNull final List<View> pickViewsBottom,
                                    @Nullable final View layerMiddleLine) {
        getPanelConfig().showPicker(activity, pickViewsTop, pickViewsBottom, layerMiddleLine);
    }

    @Override
    @NonNull
    public TagMerger getMerger() {
        return selectionListener;
    }

    /**
     * Handles a tag pick: the drawer is closed, the model's tag filter takes newOne, and the
     * owner's filter listener is refreshed when an owner exists. It always returns oldOne, so the
     * selection change reaches the rest of the page only through the model's tag filter.
     */
    private class ObjectPickListener implements TagMerger {
        @Override
        public TagTypeShowNode mergeTags(@Nullable final TagTypeShowNode oldOne,
                                         @Nullable final TagTypeShowNode newOne) {
            closeDrawer();
            final BookItemMapPage<T, F, M, ?> owner = getOwner();
            getModel().getPickState().getTagFilter().setSelectedTag(newOne);
            if (null != owner) {
                owner.getFilterListener().refresh();
            }
            return oldOne;
        }
    }

    private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
        private volatile int pendingFlags = 0;

        /**
         * At most one action runs per close, with 0x100 taking precedence over 0x200, and the bits
         * are cleared afterwards so the next open starts from zero.
         */
        @Override
        public void onDrawerClosed(final View drawerView) {
            if ((pendingFlags & 0x100) != 0) {
                refreshPanel();
            } else if ((pendingFlags & 0x200) != 0) {
                onLayerPanelRequested();
            }
            pendingFlags = 0;
        }
    }
}
