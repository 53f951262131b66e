/*
 * Pick list of routes. It creates a vertical RecyclerView with dividers and a scroll-position
 * saver. On every model event it builds a new RoutePickAdapter from the model's current route list
 * and restores the scroll position. The adapter pairs each route with an object URL built from the
 * model's book and uses that URL as the selection key. Its RoutePickItem rows show name and
 * description, with a radio button in single mode or a check box otherwise.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickView;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Pair;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.Selectable2;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.adapter.RecyclerViewHost;

public class RoutePickView extends PickView<String, RoutePickModel> implements RecyclerViewHost {
    private RecyclerView recyclerView;
    private ScrollStateSaver scrollHandler;

    protected RoutePickView(RoutePickPage owner) {
        super(owner);
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, ViewGroup container) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            // With no activity, no view is built and recyclerView and scrollHandler stay unset.
            return null;
        }
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.common_list_view, null);
        recyclerView = findView(view, (R.id.common_ListView));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new OrientedDividerDecoration(activity, LinearLayoutManager.VERTICAL));
        // The saver is kept as a field and registered as a scroll listener, so it tracks the
        // position that onModelEvent later restores.
        scrollHandler = new ScrollStateSaver(recyclerView);
        //noinspection ConstantConditions
        recyclerView.addOnScrollListener(scrollHandler);
        return view;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Each event builds a new adapter, which re-reads the route list and rebuilds every URL
        // key; the saved scroll position is then put back.
        recyclerView.setAdapter(new RoutePickAdapter(this));
        //noinspection ConstantConditions
        scrollHandler.restorePosition();
    }

    @NonNull
    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
    }

    private static class RoutePickAdapter
            extends PickAdapter<String, GpsItem.LoadedRoute, RoutePickModel, RoutePickView, RoutePickItem> {
        private final List<Pair<String, GpsItem.LoadedRoute>> entries;

        private RoutePickAdapter(@NonNull RoutePickView view) {
            // Takes the view's recycler view directly, so the adapter can only be built after
            // createView has set it.
            super(view, (RoutePickPage) view.getOwner(), view.recyclerView);
            final RoutePickModel model = view.getModel();
            final List<GpsItem.LoadedRoute> list;
            list = model.getRouteList();
            entries = new ArrayList<>();
            // The book is looked up once per adapter and shared by every URL built in the loop.
            final EncryptedBook book = model.getEncryptedBook();
            final int count = list.size();
            for (int i = 0; i < count; i++) {
                // entries keeps the model's sorted order, so position i maps to the i-th route and
                // its URL.
                entries.add(new Pair<>(UrlUtil.buildObjectUrl(book, list.get(i)), list.get(i)));
            }
        }

        /**
         * Indexed by position like getItem; an index out of range throws from List.get.
         */
        public GpsItem.LoadedRoute getModel(final int index) {
            return entries.get(index).getSecond();
        }

        @Nullable
        protected String getObjectUrl(final int position) {
            return entries.get(position).getFirst();
        }

        @Nullable
        protected RoutePickItem createItem(final ViewGroup parent, final int viewType,
                                           @NonNull final RoutePickView rowHost,
                                           @NonNull final LayoutInflater inflater) {
            // The model's single mode decides whether a row shows a check box or a radio button.
            return new RoutePickItem(this, parent, rowHost.getModel().isSingle());
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        @Nullable
        protected RoutePickItem createViewHolder(final ViewGroup parent, final int viewType,
                                              @NonNull final RoutePickView rowHost, @NonNull final LayoutInflater inflater) {
            return createItem(parent, viewType, rowHost, inflater);
        }

        @Override
        @Nullable
        protected String getKey(final int position) {
            // A row's selection key is its object URL, the same string type the pick model parses.
            return getObjectUrl(position);
        }

        @Override
        public Object getItem(final int position) {
            // Returns the route itself, not the pair that holds its URL.
            return getModel(position);
        }
    }

    private static class RoutePickItem
            extends PickViewHolder<String, GpsItem.LoadedRoute, RoutePickModel, RoutePickView, RoutePickAdapter> {
        private final Selectable2 selector;
        private TextView nameView;
        private TextView descView;

        RoutePickItem(final RoutePickAdapter adapter, final ViewGroup parent, boolean single) {
            super(adapter, parent, R.layout.route_pick_listitem, single);
            View view = itemView;
            nameView = findView(view, R.id.route_pick_list_item_name);
            descView = findView(view, R.id.route_pick_list_item_desc);
            // The layout holds both a radio button and a check box; ViewBinder picks one by the
            // single flag, and the result becomes the row's selector.
            selector = ViewBinder.fromRadioOrCheckBox(itemView, single,
                    R.id.route_pick_list_item_radio, R.id.route_pick_list_item_check);
        }

        @Override
        @Nullable
        public Selectable2 getSelector() {
            return selector;
        }

        @Override
        protected boolean bindData(@NonNull GpsItem.LoadedRoute info, @NonNull LayoutInflater inflater,
                                   @NonNull RoutePickView rowHost) {
            // Both texts are set on every bind, so a recycled row does not keep the previous
            // route's name or description.
            nameView.setText(info.getName());
            descView.setText(info.getDesc());
            return false;
        }
    }
}
