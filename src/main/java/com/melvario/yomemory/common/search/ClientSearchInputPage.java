/*
 * Controls the search input screen on a SearchHistory model: it keeps a keyword and a book filter,
 * and shows saved searches and history that match the keyword, grouped by book. On load an empty
 * book filter is filled with every installed book. Keyword edits reload both lists, and a result
 * from the book picker replaces the selected books. Any other request result triggers a full
 * reload, and the search methods open the result page for the selected books, a single book, or a
 * set of books.
 */
package com.melvario.yomemory.common.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.SearchFavoriteDao;
import com.melvario.yomemory.common.database.SearchFavoriteTable;
import com.melvario.yomemory.common.database.SearchHistoryTable;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;

import java.util.List;
import java.util.Set;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

/**
 * client search input page
 */
public class ClientSearchInputPage extends YomController {
    @NonNull
    @Override public String getPageName() {
        return "ClientSearchInput";
    }

    @NonNull
    public Model onCreateModel(Uri uri) {
        return createModel(uri);
    }

    @NonNull
    public SearchHistory createModel(Uri uri) {
        return new SearchHistory(uri);
    }

    @Override public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // do nothing
        return false;
    }

    @Override public ModelHost createMvcView() {
        return createPageView();
    }

    public ClientSearchInputView createPageView() {
        return new ClientSearchInputView(this);
    }

    @Override
    protected void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        super.onRequestResult(request, resultCode, data);
        if ("ClientSearchInput.PickBook".equals(request.name)) {
            // A cancelled pick or a result with no data leaves the selection unchanged.
            if (Activity.RESULT_OK == resultCode && data != null) {
                final String resultStr = data.getStringExtra("new_value");
                // An empty value would select no books, so a hint is shown and the previous
                // selection is kept.
                if (ObjectUtils.isEmpty(resultStr)) {
                    UiUtil.showToast(R.string.client_search_book_count_zero_hint, new Object[0]);
                    return;
                }
                // update book model
                ((SearchHistory) getModel()).getSearchOption().getBookFilter().setSelectedIds(ObjectUtils.Joiner.parseLongs(resultStr));
                final ClientSearchInputView view = (ClientSearchInputView) getControllerView();
                if (view != null) {
                    view.updateBookCount();
                }
            }
        } else {
            loadDataAsync("onActivityResult(" + request.name + ")");
        }
    }

    @Override protected void loadData() {
        final SearchHistory model = (SearchHistory) getModel();
        final SearchCriteria criteria = model.getSearchOption();
        // load the book list
        if (criteria.getBookFilter().isEmpty()) {
            final List<EncryptedBook> encryptedBooks = BookFactory.Store.listAllBooks();
            criteria.getBookFilter().addBookList(encryptedBooks);
        }
        // loadEntries must run first, because loadFavorites builds its groups from the model's
        // favorites that loadEntries has just set.
        loadEntries(criteria.getKeyword());
        loadFavorites(criteria.getKeyword());
        model.setStatus(StatefulModel.LoadState.NORMAL);
        notifyChange("loadData");
    }

    private void loadEntries(String keyword) {
        final SearchFavoriteDao searchDao = AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class);
        List<SearchFavoriteTable.SearchFavorite> favorites;
        // An empty keyword lists all saved searches; otherwise only the matches returned by
        // search(keyword).
        if (ObjectUtils.isEmpty(keyword)) {
            favorites = searchDao.findAll();
        } else {
            favorites = searchDao.search(keyword);
        }
        final SearchHistory model = (SearchHistory) getModel();
        model.setFavorites(favorites);
    }

    private void loadFavorites(String keyword) {
        final SearchHistory model = (SearchHistory) getModel();
        final SearchHistoryTableManager table = AuthorDatabaseManager.getInstance().getTable(SearchHistoryTableManager.class);
        List<SearchHistoryTable.SearchHistoryRecord> historyRecords;
        if (ObjectUtils.isEmpty(keyword)) {
            historyRecords = table.findAll();
        } else {
            historyRecords = table.findByKeyword(keyword);
        }
        // The history records and saved searches are grouped using the filter's books, keyed by
        // id.
        model.replaceHistory(SearchHelper
                .buildSearchGroups(model.getSearchOption().getBookFilter().getBooksById(), historyRecords, model.getFavorites()));
    }

    void openBookPicker() {
        final Bundle bundlePick = new Bundle();
        bundlePick.putString("title", getString(R.string.ui_book_pick));
        bundlePick.putString("status", BookStatusType.NORMAL.name());
        // The current selection is sent comma-joined, so the picker opens with these books already
        // checked.
        final String bookIds = ObjectUtils.Joiner.join(",", ((SearchHistory) getModel()).getSearchOption().getBookFilter().getSelectedIds());
        bundlePick.putString("old_value", bookIds);
        FragmentFactory.startPageIntent(this, getHostActivity(), "book_pick", bundlePick, Intent.ACTION_EDIT,
                getRequestCode("ClientSearchInput.PickBook"));
    }

    void searchByKeyword(String keyword) {
        final SearchHistory model = (SearchHistory) getModel();
        // Searches only the books selected in the current filter.
        SearchHelper.openSearchResult(this, new SearchCriteria(keyword, model.getSearchOption().getBookFilter().getSelectedIds()),
                "ClientSearchInput.Search", null);
    }

    void searchByBookId(String keyword, long bookId) {
        SearchHelper.openSearchResult(this, new SearchCriteria(keyword, bookId), "ClientSearchInput.Search", null);
    }

    void searchByBookIds(String keyword, Set<Long> bookIds) {
        SearchHelper.openSearchResult(this, new SearchCriteria(keyword, bookIds), "ClientSearchInput.Search", null);
    }

    void updateKeyword(@Nullable String keyword) {
        final SearchHistory model = (SearchHistory) getModel();
        // When the keyword has not changed, nothing is reloaded or redrawn.
        if (ObjectUtils.equalsLoosely((Object) model.getSearchOption().getKeyword(), (Object) keyword)) {
            return;
        }
        model.getSearchOption().setKeyword(keyword);
        // This follows the same order as loadData: saved searches first, then history, which reads
        // them.
        loadEntries(keyword);
        loadFavorites(keyword);
        notifyChange("updateHistory");
    }

    /**
     * clear old search history in the background
     *
     * @param before time limit passed to the history table
     */
    void clearOldRecords(final long before) {
        // The delete runs on a new thread, and the reload starts only after it finishes, so the
        // refreshed lists no longer show the cleared records.
        new Thread(new Runnable() {
            @Override public void run() {
                AuthorDatabaseManager.getInstance().getTable(SearchHistoryTableManager.class).deleteBefore(before);
                loadDataAsync("clearOld(" + before + ")");
            }
        }).start();
    }

    boolean applyFilter(@NonNull String keyword, boolean checked) {
        // When SearchHelper reports the change as applied, the model is updated and its result
        // returned; otherwise the model is left as it was and its current state is returned.
        if (SearchHelper.updateFavorite(keyword, checked)) {
            return ((SearchHistory) getModel()).setFavorite(keyword, checked);
        }
        return ((SearchHistory) getModel()).isFavorite(keyword);
    }
}
