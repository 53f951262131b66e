/*
 * Shows search results in a five-column grid. Each model event rebuilds the rows from
 * ClientSearchResultModel's book-by-type result map through a new ResultAdapter. A book header
 * spans the full width when results come from more than one book, and each result takes one cell.
 * Tapping a result asks the owning ClientSearchListPage to open its detail. A floating map button,
 * shown only under the conditions in updateMapButton, opens the map page. The scroll position goes
 * through ScrollStateSaver: it is reset on a fresh load and restored otherwise.
 */
package com.melvario.yomemory.common.search;

import android.os.Bundle;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.ui.decoration.GridDividerDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.StateHandler;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;

/**
 * 搜索页面视图类。
 * <ul>
 * <li>每个视图都对应一个模型({@link #getModel()}) 与一个调度器({@link #getOwner()})。
 * </ul>
 *
 * @see com.melvario.yomemory.common.search.ClientSearchListPage
 * @see com.melvario.yomemory.common.search.ClientSearchResultModel
 */
public class ClientSearchListView extends FragmentView<ClientSearchResultModel>
        implements StateHandler {

    private RecyclerView resultList;

    private ScrollStateSaver scrollListener;

    private ResultAdapter adapter;

    /**
     * Hidden at creation; updateMapButton decides its visibility after each model event.
     */
    private FloatingActionButton mapButton;

    /**
     * new view.
     *
     * @param owner owner
     */
    public ClientSearchListView(@NonNull ClientSearchListPage owner) {
        super(owner);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parentView) {
        FragmentActivity activity = getActivity();
        // Without an activity no view is built and every field stays null; restoreState and
        // saveState check the scroll saver for that case.
        if (null == activity) {
            return null;
        }

        ViewGroup pageView = (ViewGroup) inflater.inflate(R.layout.client_search_list_page, null);
        resultList = (RecyclerView) pageView.findViewById(R.id.client_search_result_list);
        resultList.addItemDecoration(new GridDividerDecoration(activity));

        // Five spans per row; SpanLookup widens book headers to all five, so results sit five to a
        // row.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 5);
        layoutManager.setSpanSizeLookup(new SpanLookup());
        resultList.setLayoutManager(layoutManager);
        scrollListener = new ScrollStateSaver(resultList);
        resultList.addOnScrollListener(scrollListener);

        mapButton = (FloatingActionButton) findView(pageView, R.id.client_search_map_btn);
        mapButton.hide();
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientSearchListPage owner = (ClientSearchListPage) getOwner();
                if (null == owner) {
                    return;//target released, no need do anything
                }
                owner.openMapPage();
            }
        });

        return pageView;
    }

    @Override
    public final void restoreState(@NonNull Bundle state) {
        if (null != scrollListener) {
            scrollListener.restoreState(state);
        }
    }

    @Override
    public final void saveState(@NonNull Bundle state) {
        if (null != scrollListener) {
            scrollListener.saveState(state);
        }
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        ClientSearchListPage owner = (ClientSearchListPage) getOwner();
        if (null == owner) {
            return;//target released, no need do anything
        }
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;//target released, no need do anything
        }
        // The toolbar menu is rebuilt on every model event, so it reflects the latest results.
        Toolbar toolbar = owner.getToolbar();
        if (null != toolbar) {
            owner.onCreateToolbarMenu(toolbar);
        }
        ClientSearchResultModel model = getModel();
        int groupCount = 0;
        // Counts results across every book and type; for example lists of 2 and 3 give 5. Empty
        // lists leave the count at 0, which hides the list.
        for (List<SearchResultItem> group : model.getResult().values()) {
            groupCount += group.size();
        }
        if (groupCount <= 0) {
            updateMapButton(false);
            resultList.setVisibility(View.GONE);
        } else {
            updateMapButton(true);
            resultList.setVisibility(View.VISIBLE);
            // A new adapter is built per event, so buildItems always works from the current result
            // map.
            adapter = new ResultAdapter(this);
            resultList.setAdapter(adapter);
            if (null != scrollListener) {
                // A loadable model is treated as fresh results, so the scroll goes back to the
                // start; otherwise the saved position is reapplied after the adapter swap.
                if (model.isLoadable()) {
                    model.clearChanges();
                    scrollListener.reset();
                } else {
                    scrollListener.restorePosition();
                }
            }
        }
        if (model.isLoadable()) {
            model.clearChanges();
        }
    }

    /**
     * The button is shown only when there are results and a debugger is attached at that moment;
     * in every other case, including no results, it is hidden. Nothing changes once the page is
     * released.
     */
    private void updateMapButton(boolean showByContent) {
        ClientSearchListPage owner = (ClientSearchListPage) getOwner();
        if (null == owner) {
            return;
        }
        if (Debug.isDebuggerConnected() && showByContent) {
            mapButton.show();
        } else {
            mapButton.hide();
        }
    }

    @Override
    public void onDestroyView() {
    }

    private class ItemClickListener
            extends ItemAdapter.ItemClickHandler<Object, ClientSearchListView> {
        public ItemClickListener(@NonNull ClientSearchListView owner,
                @NonNull RecyclerView recyclerView) {
            super(owner, recyclerView);
        }

        @Override
        public void onItemClick(int position, Object item, @NonNull ClientSearchListView view) {
            // Only result rows open details; taps on book headers are ignored.
            if (SearchResultItem.class.isInstance(item)) {
                ClientSearchListPage owner = (ClientSearchListPage) view.getOwner();
                if (null == owner) {
                    return;
                }
                SearchResultItem resultItem = (SearchResultItem) item;
                owner.openBookDetail(resultItem);
            }
        }
    }

    /**
     * Flattens the result map into rows: an optional book header, then every result of that book
     * across all result types, in map iteration order.
     */
    private class ResultAdapter
            extends ListPresenter<Object, ClientSearchResultModel, ClientSearchListView> {

        protected ResultAdapter(@NonNull ClientSearchListView owner) {
            super(owner, new ItemClickListener(owner, owner.resultList));
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ItemViewHolder createHolder(
                @NonNull Class viewClass,
                @NonNull ClientSearchListView owner,
                @NonNull ViewGroup recyclerView,
                @NonNull ViewGroup.LayoutParams params) {
            if (SearchGroupViewHolder.class == viewClass) {
                return new SearchGroupViewHolder(this, recyclerView);
            }
            if (SearchResultViewHolder.class == viewClass) {
                return new SearchResultViewHolder(this, recyclerView);
            }
            // Only the two holder types buildItems emits are handled; any other class yields null.
            return null;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemViewHolder<Object, ?>> viewClass,
                @NonNull ClientSearchListView owner, @NonNull LayoutInflater inflater) {
            return null;
        }

        @Override
        protected List<ViewTypeItem<Object>> buildItems(@NonNull ClientSearchResultModel model) {
            DoubleKeyMap<EncryptedBook, String, List<SearchResultItem>> doubleKeyMap
                    = model.getResult();

            // Headers appear only when results span several books. Example: two books with 3 and 4
            // results give 9 rows, header, 3, header, 4; a single book with 4 results gives just 4
            // rows.
            int bookCount = doubleKeyMap.keys().size();
            List<ViewTypeItem<Object>> items = new ArrayList<>();
            for (Map.Entry<EncryptedBook, Map<String, List<SearchResultItem>>> bookEntry : doubleKeyMap
                    .entries()) {
                if (bookCount > 1) {
                    items.add(
                            new ViewTypeItem<Object>(SearchGroupViewHolder.class, bookEntry.getKey()));
                }
                for (Map.Entry<String, List<SearchResultItem>> modelEntry : bookEntry.getValue()
                        .entrySet()) {
                    for (SearchResultItem resultItem : modelEntry.getValue()) {
                        items.add(
                                new ViewTypeItem<Object>(SearchResultViewHolder.class, resultItem));
                    }
                }
            }
            return items;
        }
    }

    private class SpanLookup extends GridLayoutManager.SpanSizeLookup {

        SpanLookup() {
        }

        @Override
        public int getSpanSize(int position) {
            // A book header row, the only EncryptedBook item in the list, fills all 5 columns so
            // the next row starts fresh.
            if (EncryptedBook.class.isInstance(adapter.getItem(position))) {
                return 5;
            }
            return 1;
        }
    }
}
