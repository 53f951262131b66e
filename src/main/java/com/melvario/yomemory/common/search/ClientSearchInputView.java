/*
 * Drives the keyword entry screen of the client search: it builds the input box, the search,
 * book-picker and clear buttons, and a list of favorite and past searches. Each model event from
 * SearchHistory rebuilds the list through a new SearchAdapter. Its buildItems filters entries by
 * the keyword being typed and groups them under time headers. Typing reports the keyword to the
 * owning ClientSearchInputPage, and taps on list rows go back to that page as searches. Submitting
 * or favoriting also goes to the page. Scroll position and the keyword are kept across state saves
 * through ScrollStateSaver and the model's SearchCriteria.
 */
package com.melvario.yomemory.common.search;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.database.SearchFavoriteTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.StateHandler;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

/**
 * 客户端列表输入页面对应的视图。
 * <ul>
 * <li>每个视图都对应一个模型({@link #getModel()}) 与一个调度器({@link #getOwner()})。
 * </ul>
 *
 * @see com.melvario.yomemory.common.search.SearchHistory
 * @see com.melvario.yomemory.common.search.ClientSearchInputPage
 */
public class ClientSearchInputView extends FragmentView<SearchHistory> implements StateHandler {

    private EditText keywordInput;

    private TextView emptyHintView;

    private RecyclerView resultList;

    /**
     * Shows how many books are selected in the model's book filter; refreshed by updateBookCount.
     */
    private TextView bookCountView;

    /**
     * Visible only while the keyword input holds text; KeywordWatcher toggles it on every edit.
     */
    private View clearButton;

    private ScrollStateSaver resultScrollListener;

    /**
     * Replaced with a fresh SearchAdapter each time onModelEvent finds something to show, so rows
     * always reflect the current model and keyword.
     */
    private SearchAdapter adapter;

    /**
     * new view.
     *
     * @param owner owner
     */
    public ClientSearchInputView(@NonNull ClientSearchInputPage owner) {
        super(owner);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parentView) {
        FragmentActivity activity = getActivity();
        // With no activity the view is not attached, and returning null leaves every field unset;
        // restoreState and saveState guard the scroll saver and input for that case.
        if (activity == null) {
            return null;
        }
        ViewGroup pageView = (ViewGroup) inflater.inflate(R.layout.client_search_input_page, null);

        bookCountView = (TextView) findView(pageView, R.id.client_search_book_count);

        pageView.findViewById(R.id.client_search_begin_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSearch();
                    }
                });
        pageView.findViewById(R.id.client_search_book_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBookList();
                    }
                });
        // Clearing goes through setText(""), which fires KeywordWatcher, so the button hides
        // itself and the page receives the empty keyword.
        clearButton = pageView.findViewById(R.id.client_search_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordInput.setText("");
            }
        });
        keywordInput = (EditText) pageView.findViewById(R.id.client_search_keyword_input);
        keywordInput.addTextChangedListener(new KeywordWatcher());
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done and Search actions submit; any other action returns
                // false so the editor keeps its default handling.
                if (EditorInfo.IME_ACTION_DONE != actionId && EditorInfo.IME_ACTION_SEARCH != actionId) {
                    return false;
                }
                submitSearch();
                return true;
            }
        });
        emptyHintView = (TextView) pageView.findViewById(R.id.client_search_result_empty_hint);
        resultList = (RecyclerView) pageView.findViewById(R.id.client_search_result_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        resultList.setLayoutManager(layoutManager);
        // The saver is added as a scroll listener so it tracks the position that saveState stores
        // and restorePosition reapplies after the adapter is replaced.
        resultScrollListener = new ScrollStateSaver(resultList);
        resultList.addOnScrollListener(resultScrollListener);
        return pageView;
    }

    @Override
    public final void restoreState(@NonNull Bundle state) {
        if (null != resultScrollListener) {
            resultScrollListener.restoreState(state);
        }
        // setText fires KeywordWatcher, so restoring the keyword also forwards it to the page
        // through updateKeyword.
        if (null != keywordInput) {
            keywordInput.setText(getModel().getSearchOption().getKeyword());
        }
    }

    @Override
    public final void saveState(@NonNull Bundle state) {
        if (null != resultScrollListener) {
            resultScrollListener.saveState(state);
        }
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Either reference can be gone once the page is released; both are checked before any
        // widget is touched.
        ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
        if (null == owner) {
            return;//target released, no need do anything
        }
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;//target released, no need do anything
        }
        SearchHistory searchHistory = getModel();
        // Favorites are held in a map keyed by keyword; only whether any exist matters here, so
        // the values are copied into a list.
        List<SearchFavoriteTable.SearchFavorite> favorites = new ArrayList<>(
                searchHistory.getFavorites().values());
        List<SearchHistoryGroup> history = searchHistory.getHistory();
        // The hint replaces the list only when there are no favorites and no history at all;
        // otherwise buildItems decides the rows, even if its keyword filter leaves none.
        if (favorites.isEmpty() && history.isEmpty()) {
            emptyHintView.setVisibility(View.VISIBLE);
            emptyHintView.setText(R.string.client_search_history_empty);
            resultList.setVisibility(View.GONE);
        } else {
            emptyHintView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            // A new adapter is set on every event, so the saved scroll position is reapplied right
            // after.
            adapter = new SearchAdapter(this);
            resultList.setAdapter(adapter);
            if (null != resultScrollListener) {
                resultScrollListener.restorePosition();
            }
        }

        // Changes are cleared only while the model reports itself loadable.
        if (searchHistory.isLoadable()) {
            searchHistory.clearChanges();
        }
        updateBookCount();
        // Keeps the cursor at the end of the keyword, for example at 5 for "hello", after the list
        // is rebuilt.
        keywordInput.setSelection(keywordInput.getText().length());
    }

    void updateBookCount() {
        // The count is concatenated onto an empty string because TextView.setText(int) would treat
        // a bare int as a string resource id.
        bookCountView.setText(
                "" +
                getModel().getSearchOption().getBookFilter().getSelectedIds().size()
        );
    }

    private void showBookList() {
        ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
        if (null == owner) {
            return;//target released, no need do anything
        }
        owner.openBookPicker();
    }

    private void submitSearch() {
        // The keyword is written into the criteria before the empty check, so an emptied input
        // still clears the stored keyword even though no search starts.
        String keyword = keywordInput.getText().toString();
        SearchCriteria criteria = getModel().getSearchOption();
        criteria.setKeyword(keyword);
        if (ObjectUtils.isEmpty(keyword)) {
            UiUtil.showToast(R.string.client_search_no_input_hint);
            return;
        }
        ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
        if (null == owner) {
            return;//target released, no need do anything
        }
        // The search uses the current input and the book ids chosen in the book filter, not any
        // single history entry.
        owner.searchByBookIds(keyword, criteria.getBookFilter().getSelectedIds());
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * Callbacks from history rows: detail and book taps start searches through the page, and
     * favorite state is read from the model but changed through the page.
     */
    private class SearchInputListener implements SearchHistoryListener {

        @Override
        public void onDetailClick(@NonNull String keyword) {
            ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
            if (null != owner) {
                owner.searchByKeyword(keyword);
            }
        }

        @Override
        public void onBookClick(@NonNull String keyword, long historyId) {
            ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
            if (null != owner) {
                owner.searchByBookId(keyword, historyId);
            }
        }

        @Override
        public boolean isFavorite(@NonNull String keyword) {
            return getModel().isFavorite(keyword);
        }

        /**
         * Returns false when the page is gone; otherwise it returns whatever applyFilter reports
         * for the new favorite state.
         */
        @Override
        public boolean setFavorite(@NonNull String keyword, boolean favorite) {
            ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
            if (null != owner) {
                return owner.applyFilter(keyword, favorite);
            }
            return false;
        }

        /**
         * Copies a history keyword into the input. It also sets it as the model keyword, and
         * onModelEvent(null) rebuilds the list so buildItems filters by that keyword at once.
         */
        @Override
        public void onToInputClick(String keyword) {
            getModel().getSearchOption().setKeyword(keyword);
            keywordInput.setText(keyword);
            keywordInput.setSelection(keyword.length());
            onModelEvent(null);
        }

    }

    /**
     * Turns SearchHistory into list rows: time-group headers and history entries, each made into a
     * holder by createHolder.
     */
    private class SearchAdapter
            extends ListPresenter<Object, SearchHistory, ClientSearchInputView> {

        /**
         * One listener each for header clear actions and for row callbacks, shared by every holder
         * this adapter creates.
         */
        private SearchTimeGroupViewHolder.OnClearListener favoriteListener = new TimeClickListener();

        private SearchInputListener searchListener = new SearchInputListener();

        protected SearchAdapter(@NonNull ClientSearchInputView owner) {
            // Row taps are handled by ItemClickHandler, bound to this view's RecyclerView.
            super(owner, new ClientSearchInputView.ItemClickHandler(owner, owner.resultList));
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ItemViewHolder createHolder(
                @NonNull Class viewClass,
                @NonNull ClientSearchInputView owner,
                @NonNull ViewGroup recyclerView,
                @NonNull ViewGroup.LayoutParams params) {
            if (SearchTimeGroupViewHolder.class == viewClass) {
                return new SearchTimeGroupViewHolder(this, recyclerView, favoriteListener);
            }
            if (SearchHistoryViewHolder.class == viewClass) {
                // History rows also receive the keyword currently in the search criteria.
                return new SearchHistoryViewHolder(this, recyclerView, searchListener,
                        ClientSearchInputView.this.getModel().getSearchOption().getKeyword());
            }
            // Only the two holder types that buildItems emits are supported; any other class gets
            // null.
            return null;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemViewHolder<Object, ?>> viewClass,
                @NonNull ClientSearchInputView owner, @NonNull LayoutInflater inflater) {
            return null;
        }

        /**
         * Emits favorites first under one header, then the remaining history entries. The history
         * entries are split into a recent group and an older group, and each group gets a header
         * before its first entry.
         */
        @Override
        protected List<ViewTypeItem<Object>> buildItems(@NonNull SearchHistory data) {
            String keyWord = data.getSearchOption().getKeyword();
            List<ViewTypeItem<Object>> buildItems = new ArrayList<>();

            List<SearchFavoriteTable.SearchFavorite> favorites = new ArrayList<>(
                    data.getFavorites().values());
            List<SearchHistoryGroup> histories = new ArrayList<>(data.getHistory());
            // Declared before the favorites block, but only the history loop below sets it.
            boolean foundNew = false;
            if (!CollectionUtils.isEmpty(favorites)) {
                // The favorites header carries Long.MAX_VALUE as its time instead of a record
                // time.
                buildItems.add(
                        new ViewTypeItem<Object>(SearchTimeGroupViewHolder.class, Long.MAX_VALUE));
                Collections.sort(favorites, new Comparator<Object>() {
                    @Override
                    public int compare(Object left, Object right) {
                        return compareByTime((SearchFavoriteTable.SearchFavorite) left,
                                (SearchFavoriteTable.SearchFavorite) right);
                    }

                    public int compareByTime(SearchFavoriteTable.SearchFavorite left,
                            SearchFavoriteTable.SearchFavorite right) {
                        // Orders newest first: times 200 and 100 give value 100, so -1 puts 200
                        // ahead; equal times keep their order because the sort is stable.
                        long value = left.getTime() - right.getTime();
                        return value > 0 ? -1 : value == 0 ? 0 : 1;
                    }
                });
                // History groups indexed by keyword, kept in history order, so each favorite can
                // claim its matching group.
                Map<String, SearchHistoryGroup> historyKeyMap = new LinkedHashMap<>();
                for (SearchHistoryGroup item : histories) {
                    historyKeyMap.put(item.getCriteria().getKeyword(), item);
                }
                for (SearchFavoriteTable.SearchFavorite favorite : favorites) {
                    String keyword = favorite.getKeyWord();
                    // An empty filter keyword lets every favorite through; otherwise the favorite
                    // must contain it, so filter "ta" keeps "data" and drops "map".
                    if (ObjectUtils.isEmpty(keyWord) || keyword.contains(keyWord)) {
                        SearchHistoryGroup remove = historyKeyMap.remove(keyword);
                        // A favorite with no history gets a new group built from the current
                        // selected book ids and books. A matched group is removed from the map so
                        // it is not listed again among the plain history below.
                        if (null == remove) {
                            remove = new SearchHistoryGroup(
                                    new SearchCriteria(
                                            keyword,
                                            data.getSearchOption().getBookFilter().getSelectedIds()
                                    ), // fix key word and book id
                                    data.getSearchOption().getBookFilter().getBooksById()
                            );
                            buildItems.add(
                                    new ViewTypeItem<Object>(
                                            SearchHistoryViewHolder.class, remove));
                        } else {
                            buildItems.add(
                                    new ViewTypeItem<Object>(
                                            SearchHistoryViewHolder.class, remove));
                        }
                    }
                }
                // Only history groups no favorite claimed remain for the time-grouped section.
                histories = new ArrayList<>(historyKeyMap.values());
            }

            boolean foundOld = false;
            for (SearchHistoryGroup item : histories) {
                String keyword = item.getCriteria().getKeyword();
                // History entries are skipped when their keyword is empty, when it doesn't contain
                // the filter keyword, or when they have no selected book ids.
                if (ObjectUtils.isEmpty(keyword)) {
                    continue;
                }
                if (!ObjectUtils.isEmpty(keyWord) && !keyword.contains(keyWord)) {
                    continue;
                }
                if (CollectionUtils.isEmpty(item.getCriteria().getBookFilter().getSelectedIds())) {
                    continue;
                }
                // one header for the last three days and one for older records
                if (!foundNew && TimeUtil.now() - item.getLatestTime() < 259200000) {
                    // The recent header is stamped with the current time. Example: an entry whose
                    // latest time is 100,000,000 below now is under 259,200,000, so the recent
                    // header goes in before it.
                    buildItems.add(new ViewTypeItem<Object>(SearchTimeGroupViewHolder.class,
                                    TimeUtil.now()));
                    foundNew = true;
                } else if (!foundOld && TimeUtil.now() - item.getLatestTime() >= 259200000) {
                    // The older header takes the latest time of the first older entry met. Each
                    // header is added at most once, placed before the first entry of its group in
                    // history order.
                    buildItems.add(
                            new ViewTypeItem<Object>(SearchTimeGroupViewHolder.class, item.getLatestTime()));
                    foundOld = true;
                }
                buildItems.add(new ViewTypeItem<Object>(SearchHistoryViewHolder.class, item));
            }

            return buildItems;
        }

    }

    /**
     * Only taps on history groups react, by searching their keyword; taps on header rows do
     * nothing.
     */
    private class ItemClickHandler extends ItemAdapter.ItemClickHandler<Object, ClientSearchInputView> {
        public ItemClickHandler(@NonNull ClientSearchInputView owner,
                @NonNull RecyclerView recyclerView) {
            super(owner, recyclerView);
        }

        @Override
        public void onItemClick(int position, Object item, @NonNull ClientSearchInputView view) {
            if (SearchHistoryGroup.class.isInstance(item)) {
                ClientSearchInputPage owner = (ClientSearchInputPage) view.getOwner();
                if (null == owner) {
                    return;
                }
                SearchHistoryGroup group = (SearchHistoryGroup) item;
                owner.searchByKeyword(group.getCriteria().getKeyword());
            }
        }
    }

    /**
     * Forwards a header's time to the page, which clears records by that time.
     */
    private class TimeClickListener implements SearchTimeGroupViewHolder.OnClearListener {
        @Override
        public void onClear(long time) {
            ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
            if (null != owner) {
                owner.clearOldRecords(time);
            }
        }
    }

    private class KeywordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only the text after the change matters: the clear button follows emptiness, and each
         * edit, including programmatic setText, is passed to the page.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String keyword = s.toString();
            if (ObjectUtils.isEmpty(keyword)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            ClientSearchInputPage owner = (ClientSearchInputPage) getOwner();
            if (null != owner) {
                owner.updateKeyword(keyword);
            }
        }
    }
}
