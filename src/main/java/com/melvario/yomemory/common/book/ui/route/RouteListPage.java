/*
 * Editable list page for routes. The page supplies a RouteListAdapter, which turns each loaded
 * route in the model's info list into a row of a single row type. Each row is a RouteListItem that
 * inflates the shared list-item layout and names the views used for title, subtitle, edit and
 * remove. Binding and row actions go through the generic list editor code and an ItemActionHandler
 * tied to this page.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsListEditorView;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

public class RouteListPage extends GpsListEditorView<GpsItem.LoadedRoute, RouteListModel> {
    protected RouteListPage(@NonNull FragmentController<RouteListModel, ?> controller) {
        super(controller);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return createRouteAdapter();
    }

    /**
     * Protected, so subclasses can override it; createAdapter always delegates here.
     */
    protected RouteListAdapter createRouteAdapter() {
        return new RouteListAdapter(this);
    }

    private static class RouteListAdapter extends
            ListPresenter<GpsItem.LoadedRoute, RouteListModel, RouteListPage> {
        @Override
        protected RouteListItem createHolder(@NonNull final Class rowType, @NonNull final RouteListPage view,
                                             @NonNull final ViewGroup parent,
                                             @NonNull final ViewGroup.LayoutParams layoutParams) {
            // rowType is ignored: buildItems only tags rows with RouteListItem.class, so every
            // holder is a RouteListItem.
            return RouteListItem.create(this, parent);
        }

        @NonNull
        @Override
        protected List<? extends MultiTypeAdapter.ViewTypeItem<GpsItem.LoadedRoute>> buildItems(@NonNull final RouteListModel model) {
            // One row per route, in the model's order; an empty info list gives an adapter with no
            // rows.
            final List<MultiTypeAdapter.ViewTypeItem<GpsItem.LoadedRoute>> itemList = new ArrayList<>();
            for (final GpsItem.LoadedRoute track : model.getInfoList()) {
                itemList.add(new MultiTypeAdapter.ViewTypeItem<>(RouteListItem.class, track));
            }
            return itemList;
        }

        private RouteListAdapter(@NonNull final RouteListPage routeView) {
            // The same page serves both as the adapter's view and as the target of the
            // ItemActionHandler.
            super(routeView, new ItemActionHandler(routeView));
        }
    }

    private static class RouteListItem extends ItemHolder<GpsItem.LoadedRoute, RouteListAdapter> {
        private static RouteListItem create(@NonNull final RouteListAdapter adapter, @NonNull final ViewGroup parent) {
            return new RouteListItem(adapter, parent);
        }

        RouteListItem(final RouteListAdapter adapter, final ViewGroup parent) {
            // Reuses the track list item layout, so the id getters below must name views inside
            // that layout.
            super(adapter, parent, R.layout.tracklist_edit_listitem);
        }

        @Override
        protected int getTitleViewId() {
            return R.id.gps_info_name;
        }

        @Override
        protected int getSubtitleViewId() {
            return R.id.gps_info_desc;
        }

        @Override
        protected int getEditViewId() {
            return R.id.gps_info_edit;
        }

        @Override
        protected int getRemoveViewId() {
            return R.id.gps_info_remove;
        }

        @Override
        protected boolean bindItemWithController(@NonNull final GpsItem.LoadedRoute info, @NonNull final LayoutInflater inflater,
                               @NonNull final ModelHost model, @NonNull final ModelView listener) {
            // Only delegates to the base binding and adds no route-specific behaviour.
            return super.bindItemWithController(info, inflater, model, listener);
        }
    }
}
