/*
 * Lists the map layer types from MapLayerRegistry in a grid so one can be picked, grouping them
 * under a provider header when more than one provider group exists. The constructor flattens the
 * groups into one ListItem list framed by HEAD and FOOT edge rows, sizes the grid to the widest
 * group, and installs SpanLookup so that only layer rows share a grid row. getItemViewType maps
 * each ListItem class to a view type, and createHolderForType builds the matching holder, whose
 * bindData fills the row. getKey gives the pick framework the row label as its key.
 */
package com.melvario.yomemory.common.map.layer.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickController;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickSelection;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableFactory;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.Selectable2;
import org.melvario.ui.UiUtil;
import org.melvario.ui.ViewBinder;
import org.melvario.util.CollectionUtils;

public class MapLayerAdapter<M extends PickSelection<String>, V extends PickItem<String, M>>
        extends PickAdapter<String, MapLayerAdapter.ListItem, M, V, MapLayerAdapter.BaseViewHolder<M, V>> {
    /**
     * Book whose offline state is shown. It may be null; then layer rows show no offline badge and
     * provider headers start the offline pages with null arguments.
     */
    final Book book;
    /**
     * Flat row list built once in the constructor; every position lookup indexes into it.
     */
    private final List<ListItem> items;
    /**
     * Column count of the grid: the largest number of layer types in any group, which is also the
     * span of every full-width row.
     */
    private final int spanCount;

    @Override
    @Nullable
    protected BaseViewHolder<M, V> createViewHolder(final ViewGroup parent, final int viewType, @NonNull V item,
            @NonNull LayoutInflater inflater) {
        return createHolderForType(parent, viewType, item, inflater);
    }

    @Override
    @Nullable
    protected String getKey(final int position) {
        // The pick key of a row is its label: the layer key for layer rows, the provider code for
        // provider rows, and HEAD or FOOT for edge rows.
        return getTitle(position);
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    /**
     * Builds the rows and replaces the layout manager of the RecyclerView passed in. Example:
     * groups with 2 and 3 types give HEAD, provider, 2 layers, provider, 3 layers, FOOT (nine rows
     * in a 3-column grid). A single group of 4 types gives HEAD, 4 layers, FOOT, with no provider
     * row and 4 columns.
     */
    protected MapLayerAdapter(@NonNull V item,
            final PickController<String, M> controller,
            Book book, @NonNull RecyclerView recyclerView) {
        super(item, controller, recyclerView);
        this.book = book;
        items = new ArrayList<>();

        List<MapProviderGroup> groups = MapLayerRegistry.getInstance().getGroups();
        // When the registry returns no groups, an Error is thrown rather than showing an empty
        // grid.
        if (CollectionUtils.isEmpty(groups))
            throw new Error("no map found");
        int spanCount = 0;
        int size = groups.size();
        items.add(new ListItem.EdgeItem("HEAD"));
        for (MapProviderGroup group : groups) {
            // Provider headers appear only with more than one group; with a single group its
            // layers follow HEAD directly.
            if (size > 1)
                items.add(new ListItem.ProviderItem(group.getProvider()));
            spanCount = Math.max(spanCount, group.getTypes().size());
            for (MapLayerType type : group.getTypes()) {
                items.add(new ListItem.LayerItem(type));
            }
        }
        items.add(new ListItem.EdgeItem("FOOT"));
        this.spanCount = spanCount;
        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), this.spanCount);
        // SpanLookup reads spanCount, which is why the field is assigned above before the lookup
        // is created.
        layoutManager.setSpanSizeLookup(new SpanLookup(this));
        recyclerView.setLayoutManager(layoutManager);
    }

    @Nullable
    protected String getTitle(final int position) {
        // Like getItemAt, this throws IndexOutOfBoundsException for a position outside the row
        // list.
        final ListItem listItem = getItemAt(position);
        return listItem.label;
    }

    @Nullable
    protected BaseViewHolder createHolderForType(final ViewGroup parent, final int viewType,
            @NonNull V item, @NonNull final LayoutInflater inflater) {
        BaseViewHolder holder;
        // Any view type other than TYPE_ITEM and TYPE_DIVIDER, TYPE_FOLDER included, gets a
        // FolderViewHolder.
        if (TYPE_ITEM == viewType) {
            holder = new MapTypeViewHolder(this, parent);
        } else if (TYPE_DIVIDER == viewType) {
            holder = new DividerViewHolder(this, parent);
        } else {
            holder = new FolderViewHolder(this, parent);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItemAt(final int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // Classes are compared exactly. Only ProviderItem yields TYPE_FOLDER, only EdgeItem yields
        // TYPE_DIVIDER, and every other ListItem, LayerItem included, yields TYPE_ITEM.
        final ListItem item = getItemAt(position);
        Class<? extends ListItem> clazz = item.getClass();
        if (ListItem.ProviderItem.class == clazz)
            return TYPE_FOLDER;
        clazz = item.getClass();
        return (ListItem.EdgeItem.class == clazz) ? TYPE_DIVIDER : TYPE_ITEM;
    }

    /**
     * Grid cell for one layer type: its icon, its resolved name, and a badge when the layer's
     * offline data for the book has finished.
     */
    class MapTypeViewHolder extends BaseViewHolder<M, V> {

        final ImageView icon;
        final TextView name;
        private final Selectable2 binder;
        final View offlineBox;
        final ImageView offlineIcon;

        public MapTypeViewHolder(@NonNull final MapLayerAdapter adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent, R.layout.map_type_icon_item);
            icon = (ImageView) findView(itemView, R.id.map_type_icon);
            name = (TextView) findView(itemView, R.id.map_type_name);
            // Selection binder on the map_type_box view. It pairs the icon box with the two
            // BookNavigator shadow drawables and the name with colorAccent; getSelector returns it
            // to the pick framework.
            binder = ViewBinder.build(itemView, true, R.id.map_type_box, 0, 0,
                    ViewBinder.createDrawableBinding(itemView, R.id.map_type_icon_box,
                            BookNavigator.shadowDrawable, BookNavigator.shadowSelectedDrawable),
                    ViewBinder.createTextColorBinding(itemView, R.id.map_type_name,
                            0, R.color.colorAccent));
            offlineBox = findView(itemView, R.id.map_type_offline_box);
            offlineIcon = (ImageView) findView(itemView, R.id.map_type_offline_icon);
        }

        @Override
        @Nullable
        public Selectable2 getSelector() {
            return binder;
        }

        @Override
        protected boolean bindData(@NonNull final ListItem item, @NonNull final LayoutInflater inflater,
                @NonNull final V value) {
            final MapLayerAdapter adapter = getOwner();
            // Without an owning adapter nothing is bound and true is returned.
            if (adapter == null)
                return true;

            // The cast holds because only LayerItem rows get TYPE_ITEM and so reach this holder.
            final ListItem.LayerItem layerItem = (ListItem.LayerItem) item;
            MediaBinder.setImage(icon, layerItem.layer.icon, R.drawable.app_empty);
            name.setText(DrawableFactory.resolve(layerItem.layer.name));
            // The badge is hidden first because holders are reused; without this, a row could keep
            // the badge of the layer previously bound to it.
            offlineBox.setVisibility(View.GONE);
            // Offline status is looked up only when a book is present and only for NORMAL ground
            // layers.
            if (null != adapter.book && layerItem.layer.getType() == MapGroundType.NORMAL) {
                try {
                    // Only FINISHED shows the badge. Any other status, or any exception from the
                    // registry lookup, leaves the badge hidden.
                    MapOfflineManager.OfflineStatus status = OfflineMapRegistry.get(layerItem.layer.mapProvider)
                            .containsBook(MapLayerAdapter.this.book);
                    switch (status) {
                        case FINISHED:
                            offlineIcon.setImageResource(R.drawable.label_offline_36dp);
                            offlineBox.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Provider header row. It shows the provider name and an offline link that opens that
     * provider's offline page, or a toast for providers without one.
     */
    class FolderViewHolder extends BaseViewHolder<M, V> {

        final TextView title;
        final ViewGroup offlineBox;
        final TextView offlineText;

        public FolderViewHolder(@NonNull final MapLayerAdapter adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent, R.layout.map_type_folder_item);
            title = (TextView) findView(itemView, R.id.map_type_folder_title);
            offlineBox = (ViewGroup) findView(itemView, R.id.map_type_folder_offline_box);
            offlineText = (TextView) findView(itemView, R.id.map_type_folder_offline_text);
        }

        @Override
        @Nullable
        public Selectable2 getSelector() {
            return null;
        }

        @Override
        protected boolean bindData(@NonNull final ListItem item, @NonNull final LayoutInflater inflater, @NonNull final V value) {
            final PickController controller = MapLayerAdapter.this.getPickController();
            if (controller == null)
                return true;
            // The controller is used as the launching fragment only when it is a Fragment;
            // otherwise null is passed as the target.
            final Fragment fragment = Fragment.class.isInstance(controller) ? (Fragment) controller : null;
            final ListItem.ProviderItem providerItem = (ListItem.ProviderItem) item;
            title.setText(DrawableFactory.resolve(providerItem.provider.getNameDesc()));
            Bundle args = null;
            // The book's sequence is passed as the book argument; with no book the pages are
            // started with null arguments.
            if (null != book) {
                args = new Bundle();
                args.putLong("book", book.getSequence());
            }
            // Baidu and AMap each open their own offline page, with request codes 1 and 2. The
            // listener is reassigned on every bind, so a reused holder never keeps another
            // provider's action.
            if (MapProvider.BAIDU == providerItem.provider) {
                offlineText.setTextColor(title.getContext().getResources().getColor(R.color.colorAccent));
                final Fragment target = fragment;
                final Bundle finalArgs = args;
                offlineBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FragmentFactory.startPageIntent(target, value.provideActivity(), "map_offline_baidu", finalArgs, Intent.ACTION_EDIT, 1);
                    }
                });
            } else if (MapProvider.AMAP == providerItem.provider) {
                offlineText.setTextColor(title.getContext().getResources().getColor(R.color.colorAccent));
                final Fragment target = fragment;
                final Bundle finalArgs = args;
                offlineBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FragmentFactory.startPageIntent(target, value.provideActivity(), "map_offline_amap", finalArgs, Intent.ACTION_EDIT, 2);
                    }
                });
            } else {
                // Providers other than Baidu and AMap get gray link text and a toast naming the
                // provider instead of a page.
                offlineText.setTextColor(title.getContext().getResources().getColor(R.color.color_318_gray_middle));
                offlineBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        UiUtil.showToast(R.string.map_offline_not_support, DrawableFactory.resolve(providerItem.provider.getNameDesc()));
                    }
                });
            }
            return false;
        }
    }

    /**
     * Full-width row used for both the HEAD and FOOT edges.
     */
    class DividerViewHolder extends BaseViewHolder<M, V> {

        final View divider;

        public DividerViewHolder(@NonNull final MapLayerAdapter adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent, R.layout.horizontal_line_divider);
            divider = findView(itemView, R.id.horizontal_line_divider);
        }

        @Override
        @Nullable
        public Selectable2 getSelector() {
            return null;
        }

        @Override
        protected boolean bindData(@NonNull final ListItem item, @NonNull final LayoutInflater inflater,
                @NonNull final V value) {
            final int margin = divider
                    .getContext()
                    .getResources()
                    .getDimensionPixelOffset(R.dimen.common_outer_space);
            // Precondition: the divider's layout params must be LinearLayout params, or this cast
            // throws ClassCastException. Both edges get the same top margin of common_outer_space.
            final LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) divider.getLayoutParams());
            params.setMargins(0, margin, 0, 0);
            divider.setLayoutParams(params);
            return false;
        }
    }

    /**
     * View type codes returned by getItemViewType and dispatched on in createHolderForType.
     */
    private static final int TYPE_FOLDER = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_DIVIDER = 3;

    /** Layer items take one cell; headers, footers and provider folders take the whole row. */
    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {

        final MapLayerAdapter adapter;

        SpanLookup(@NonNull final MapLayerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getSpanSize(final int position) {
            final ListItem item = adapter.getItemAt(position);
            Class<? extends ListItem> clazz = item.getClass();
            // Example: with spanCount 5 and a group of 3 layers, the layers fill 3 cells. The next
            // provider or FOOT row needs 5 cells, so it starts a new grid row.
            return (ListItem.LayerItem.class == clazz) ? 1 : adapter.spanCount;
        }
    }

    /**
     * Row model. The label is the row's pick key and title, and the concrete subclass decides the
     * view type and span.
     */
    static abstract class ListItem {

        @NonNull
        final String label;

        protected ListItem(@NonNull final String label) {
            this.label = label;
        }

        static class EdgeItem extends ListItem {

            protected EdgeItem(@NonNull final String label) {
                super(label);
            }
        }

        static class LayerItem extends ListItem {

            @NonNull
            final MapLayerType layer;

            LayerItem(@NonNull final MapLayerType layer) {
                super(layer.getKey());
                this.layer = layer;
            }
        }

        static class ProviderItem extends ListItem {

            final MapProvider provider;

            ProviderItem(@NonNull final MapProvider provider) {
                super(provider.getCode());
                this.provider = provider;
            }
        }
    }

    /**
     * Common holder base that binds the pick framework's generics to String keys, ListItem rows
     * and this adapter as owner.
     */
    abstract static class BaseViewHolder<M extends PickSelection<String>, V extends PickItem<String, M>>
            extends PickViewHolder<String, ListItem, M, V, MapLayerAdapter<M, V>> {

        public BaseViewHolder(@NonNull final MapLayerAdapter adapter, @NonNull final ViewGroup parent, final int layout) {
            super(adapter, parent, layout);
        }
    }
}
