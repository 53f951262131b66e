/*
 * Shows the offline map items of one page in a recycler list with a divider between rows. The
 * nested adapter builds the rows from the page's filtered maps, sorts them by descending bound
 * area, and puts the page's selected item, if any, at the top. It also records each row's position
 * by title. refreshItem uses those positions to redraw a single row, so it only finds rows that
 * existed when the list was last built.
 */
package com.melvario.yomemory.common.map.offline;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.Pair;
import org.melvario.ui.adapter.ItemAdapter;

public class MapOfflineListPresenter<ID, U extends DownloadProgress,
        D extends MapOfflineItem<ID, U>, M extends MapOfflinePageBase<ID, U, D>>
        extends RecyclerListController<D, M> {

    protected MapOfflineListPresenter(@NonNull MapOfflinePage<ID, U, D, M, ?> page) {
        super(page);
    }

    @SuppressWarnings("unchecked")
    protected MapOfflineAdapter createOfflineAdapter() {
        return new MapOfflineAdapter(this);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return createOfflineAdapter();
    }

    @Override
    @Nullable
    protected List<OrientedDividerDecoration> createItemDecorations(@NonNull Activity activity) {
        return Collections.singletonList(OrientedDividerDecoration.create(
                activity.getResources().getDrawable(R.drawable.list_divider)));
    }

    /**
     * Refreshes the row of the given item, or all rows when it is null.
     */
    protected final void refreshItem(@Nullable D mapItem) {
        MapOfflineAdapter adapter = (MapOfflineAdapter) getOrCreateAdapter();
        if (mapItem == null) {
            // A null item redraws every row, from position 0 up to the current item count.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            // The position comes from the map rebuilt in buildItems, so an item that was not in
            // the last built list gives null and nothing is redrawn.
            Integer index = adapter.indexOf(mapItem.getTitle());
            if (index != null && index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    class MapOfflineAdapter extends
            ListPresenter<D, M, MapOfflineListPresenter<ID, U, D, M>> {

        /**
         * Maps item title to adapter position. It is replaced on every buildItems call. When two
         * rows share a title, the later position wins: the selected item at 0 maps to its later
         * row if it is also in the filtered list.
         */
        private Map<String, Integer> indexByKey = new HashMap<>();

        protected MapOfflineAdapter(@NonNull MapOfflineListPresenter host) {
            super(host);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<D>> buildItems(@NonNull M controller) {

            List<MultiTypeAdapter.ViewTypeItem<D>> items = new ArrayList<>();

            for (Map.Entry<String, D> mapData : controller.getFilteredMaps().entrySet()) {
                items.add(new MultiTypeAdapter.ViewTypeItem<>(MapOfflineViewHolder.class, mapData.getValue()));
            }

            // Sorts so larger areas come first. For example, areas 6 and 2 give diff 4, which
            // returns -1, so the area-6 item is placed before the area-2 item.
            Collections.sort(items, new Comparator<MultiTypeAdapter.ViewTypeItem<D>>() {
                @Override
                public int compare(MultiTypeAdapter.ViewTypeItem<D> o1, MultiTypeAdapter.ViewTypeItem<D> o2) {
                    // The weight of a source is the area its bound covers.
                    double diff = o1.data.getSource().getXLength() * o1.data.getSource().getYLength()
                            - o2.data.getSource().getXLength() * o2.data.getSource().getYLength();
                    return (diff > 0) ? -1 : (diff == 0) ? 0 : 1;
                }
            });
            // The selected item is inserted after sorting, so it stays at position 0 whatever its
            // area.
            Pair<String, D> selectedCity = controller.getSelectedItem();
            if (selectedCity != null) {
                items.add(0, new MultiTypeAdapter.ViewTypeItem<>(MapOfflineViewHolder.class, selectedCity.getSecond()));
            }

            // A fresh map is assigned instead of clearing the old one, so positions from an
            // earlier build are dropped in full.
            indexByKey = new HashMap<>();
            for (int i = 0, len = items.size(); i < len; i++) {
                MapOfflineItem item = items.get(i).data;
                if (item != null) {
                    indexByKey.put(item.getTitle(), i);
                }
            }

            return items;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ItemAdapter.ItemViewHolder createHolder(
                @NonNull Class holderClass,
                @NonNull MapOfflineListPresenter host, @NonNull ViewGroup parent,
                @NonNull ViewGroup.LayoutParams layoutParams) {
            // The holder class and host arguments are ignored, and every row gets a
            // MapOfflineViewHolder.
            return new MapOfflineViewHolder(this, parent);
        }

        @Nullable
        Integer indexOf(@NonNull String key) {
            return indexByKey.get(key);
        }
    }
}
