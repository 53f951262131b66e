/*
 * Attaches a route to a book object and shows that route on a map. loadData loads the object by
 * the model's type and id from the book cache, finds its track with BookHelper, and scheduleEvent
 * draws it or sets EMPTY. In the EMPTY state, RouteViewController shows a tip whose button opens
 * the route picker through releaseView, just like the menu's pick item. A picked value is saved as
 * the route name and the page reloads. The clear item asks for confirmation, then empties the name
 * and track, saves and redraws. One lazily created controller serves as both the view adapter and
 * the status view provider.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.ui.pick.PickModel;

import java.util.List;

import org.melvario.db.DatabaseException;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.addon.AddonObject;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class YoRouteEditorPage extends BookDependentPage
        implements Marker2 {

    // ============================================
    // region variables.
    // ============================================

    /**
     * Map plugin.
     */
    protected MapTangramFragment mapBox;

    // ============================================
    // endregion variables.
    // ============================================

    @Override
    @NonNull
    protected YomController.StateViewFactory getViewAdapter() {
        // Same lazily created instance as getStatusViewProvider returns.
        return getController();
    }

    // ============================================
    // region MVC functions.
    // ============================================

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public RouteTagModel createModel(Uri uri) {
        // The model gets the tag cache belonging to this controller.
        return new RouteTagModel(uri, TagCache.forController(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RouteEditorView createMvcView() {
        return new RouteEditorView(this);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        mapBox = new MapTangramFragment(this, R.id.tag_route_map_box);
        plugins.add(mapBox);
        return plugins;
    }

    /**
     * Replaces view creation for the EMPTY state with a tip that offers to pick a route; all other
     * states use the inherited views.
     */
    private class RouteViewController extends YomController.StateViewFactory<RouteTagModel> {
        private TipViewBuilder.OnTipButtonClickListener tipClickListener =
                new TipViewBuilder.OnTipButtonClickListener() {
                    @Override
                    public void onTipButtonClick(@NonNull TipAction button) {
                        // The request is found by the code of the tapped button; unknown codes are
                        // ignored, and only the pick hint opens the picker.
                        final AbstractModel.Request r =
                                YoRouteEditorPage.this.getRequest(button.getRequestCode());
                        if (null == r) {
                            return;
                        }
                        if ("YoRouteEdit.PICK_HINT".equals(r.name)) {
                            YoRouteEditorPage.this.releaseView();
                        }
                    }
                };

        RouteViewController(@NonNull final YoRouteEditorPage page) {
            super(page);
        }

        @Nullable
        @Override
        public View createView(@NonNull RouteTagModel m) {
            if (Model.LoadState.EMPTY == m.getStatus()) {
                return createEmptyView();
            }
            return super.createView(m);
        }

        View createEmptyView() {
            final Context context = getBuilderContext();
            // Without a context no view can be inflated, and null is returned.
            if (null == context) {
                return null;
            }
            // The button's request code is registered under "YoRouteEdit.PICK_HINT", the name
            // tipClickListener checks.
            final TipAction action = new TipAction(Message2.ofResId(R.string.yo_route_edit_empty_tip_pick),
                                                   null, null,
                                                   YoRouteEditorPage.this.getRequestCode("YoRouteEdit.PICK_HINT"));
            final DialogOptions op = new DialogOptions.DialogOptionsBuilder()
                    .setTitle(R.string.yo_route_edit_empty_tip_title)
                    .setMessage(0)
                    .setStyle(R.drawable.app_empty)
                    .addButtons(action)
                    .build();
            return inflateTip(context, super.getContainer(), op, tipClickListener);
        }
    }

    @NonNull
    protected RouteViewController getController() {
        // Created on first use and then reused, so the view adapter and status provider share one
        // instance.
        if (null == controller) {
            controller = new RouteViewController(this);
        }
        return controller;
    }

    private RouteViewController controller = null;

    @Override
    public void onContentReady() {
        super.onContentReady();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {

        RouteTagModel m = (RouteTagModel) getControllerModel();
        final BookContext db = getBook().getBookConfig();
        // A missing object is a local load failure; loadData stops before touching the route.
        final DynamicObject obj = db.getCache().loadObjectById(m.getType(), m.getId());
        if (null == obj) {
            m.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }

        // The object must be stored first: saveRoute later reads it from the model to find the
        // Route addon.
        m.setObject(obj);

        final TrackData route = BookHelper.findRouteTrack(db, obj);
        m.getRoute().setData(route);

        // On success, status and change notification both come from scheduleEvent, not from
        // loadData itself.
        scheduleEvent();
    }

    private void scheduleEvent() {
        RouteTagModel m = (RouteTagModel) getControllerModel();
        final TrackData l = m.getRoute().getData();
        // The NULL sentinel means no route is attached; the status becomes EMPTY so
        // RouteViewController shows the pick tip.
        if (TrackData.NULL == l) {
            m.setStatus(Model.LoadState.EMPTY);
        } else {
            m.setStatus(Model.LoadState.NORMAL);
            MapTangramModel mapModel = mapBox.getModel();
            mapModel.clearLayers();
            final MapBound.MapBoundBuilder bounds = new MapBound.MapBoundBuilder();

            // The bound grows with the length. One point adds only the first point; two add the
            // last point and the route line; three or more also add the middle point, so a 5-point
            // track adds index 5 / 2 = 2.
            if (l.length > 0) {
                bounds.includeLonLat(l.getLongitude(0), l.getLatitude(0));
            }
            if (l.length > 1) {
                bounds.includeLonLat(l.getLongitude(l.length - 1), l.getLatitude(l.length - 1));
                // set route.
                mapModel.setLayers(EntityLayer.createLayer(new RouteLayer(l)));
            }
            if (l.length > 2) {
                bounds.includeLonLat(l.getLongitude(l.length / 2), l.getLatitude(l.length / 2));
            }

            mapBox.getModel().setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setBound(bounds.build()).build());
        }
        // The notification is sent for both EMPTY and NORMAL, so the view also updates when the
        // route was cleared.
        notifyChange("initMapTangramModel");
    }

    void showEditMenu(@NonNull final View v) {
        UiUtil.showPopupMenu(getActivity(), v, R.menu.yo_route_edit_menu,
                             new PopupMenu.OnMenuItemClickListener() {

                                 @Override
                                 public boolean onMenuItemClick(final MenuItem item) {
                                     // Only the pick and clear items are consumed; any other item
                                     // returns false.
                                     switch (item.getItemId()) {
                                         case R.id.menu_pick:
                                             releaseView();
                                             return true;
                                         case R.id.menu_clear:
                                             UiUtil.showYesNoDialog(
                                                     YoRouteEditorPage.this,
                                                     Message2.ofResId(R.string.yo_route_edit_clear_title),
                                                     Message2.ofResId(R.string.yo_route_edit_clear_msg),
                                                     createRequestCode("YoRouteEdit.CLEAR_ROUTE",
                                                       new ActivityResultCallback.AsyncResultCallback() {

                                                           @Override
                                                           public void onActivityResult(final int resultCode,
                                                                                        @Nullable final Intent data) {

                                                               // Only a confirmed dialog clears the route.
                                                               if (Activity.RESULT_OK != resultCode) {
                                                                   return;
                                                               }
                                                               YoRouteEditorPage.this.clearRoute();
                                                           }
                                                       }));
                                             return true;
                                     }
                                     return false;
                                 }
                             });
    }

    private void clearRoute() {
        RouteTagModel m = (RouteTagModel) getControllerModel();
        // Name and track are emptied first and saved, then scheduleEvent redraws from the emptied
        // model.
        m.setRouteName(null);
        m.getRoute().setData((TrackData) null);
        saveRoute();
        scheduleEvent();
    }

    void releaseView() {
        final RouteTagModel m = (RouteTagModel) getControllerModel();
        final Bundle b = new Bundle();
        // The picker gets the book id and single selection; the current route name is passed as
        // old_value only when it is not empty.
        b.putLong("book", ((RouteTagModel) getControllerModel()).getBookId());
        b.putString("selection", PickModel.SelectionMode.SINGLE.name());
        final String orig = m.getRouteName();
        if (!ObjectUtils.isEmpty((CharSequence) orig)) {
            b.putString("old_value", orig);
        }
        FragmentFactory.startPageWithAction(this, "route_pick", b,
                                            Intent.ACTION_EDIT,
                                            createRequestCode("YoRouteEdit.PICK_ROUTE",
                                              new ActivityResultHandler.AsyncResultHandler() {
                                                  // A picked value is saved at once, and then a full
                                                  // reload re-reads the object and its track instead
                                                  // of drawing the value directly.
                                                  @Override
                                                  protected void onValueSelected(@NonNull String value) {
                                                      ((RouteTagModel) YoRouteEditorPage.this.getControllerModel())
                                                              .setRouteName(value);
                                                      YoRouteEditorPage.this.saveRoute();
                                                      YoRouteEditorPage.this.loadDataAsync(
                                                              YoRouteEditorPage.this.getPageName() + ".onRouteChange");
                                                  }
                                              }));
    }

    /**
     * Saves the object's Route addon through the book cache. Without that addon, false is returned
     * and nothing is saved. A failed save is turned into a DatabaseException so that it takes the
     * same path as thrown errors: it is logged, a database error toast is shown and false is
     * returned.
     */
    private boolean saveRoute() {
        final DynamicObject obj = ((RouteTagModel) getControllerModel()).getObject();
        final AddonObject routeObj = obj.getAddonObject("Route");
        if (null == routeObj) {
            return false;
        }
        try {
            if (!getBook().getBookConfig().getCache().saveAddon(obj, routeObj)) {
                throw new DatabaseException("save route failed", null);
            }
            return true;
        } catch (BookException | DatabaseException e) {
            LogUtil.error(getPageName(), "save route failed", e);
            UiUtil.showToast(R.string.common_database_error);
            return false;
        }
    }

    // ============================================
    // endregion MVC functions.
    // ============================================

    @Override
    @NonNull
    protected TipViewBuilder getStatusViewProvider() {
        // Same controller instance as getViewAdapter returns.
        return getController();
    }

    /**
     * Gets the page name.
     *
     * @return the page name
     */
    @Override
    @NonNull
    public String getPageName() {
        // Also the prefix of the reload tag used after a route is picked.
        return "YoRouteEdit";
    }
}
