/*
 * Runs a keyword search across the books chosen in the search criteria and shows the hits as a
 * list, with a toolbar that toggles the keyword as a favorite and opens a map of the results.
 * loadData clears the ClientSearchResultModel, fills an empty book selection with every stored
 * book, then queries each selected book's class table and photo table, adds the matches to the
 * model and writes one history record per searched book. The title, the favorite helper and the
 * map page all read the keyword and selection from that same model at call time. The map page gets
 * the results through a SearchMapTagView whose arguments are carried in a view URI.
 */
package com.melvario.yomemory.common.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.SearchFavoriteDao;
import com.melvario.yomemory.common.database.SearchFavoriteTable;
import com.melvario.yomemory.common.database.SearchHistoryTable;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;
import com.melvario.yomemory.common.favorite.FavoriteMenuController;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.db.TableCallbacks;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.model.MutableObject;
import org.melvario.model.TypeDescriptor;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查询界面
 *
 */
public class ClientSearchListPage extends YomController {

    /**
     * Created on the first onCreateToolbarMenu call and reused on later menu rebuilds, so it stays
     * null until the toolbar menu has been built once.
     */
    private SearchFavoriteHelper favorite;

    @Override
    @NonNull
    public ClientSearchResultModel createModel(final Uri modelUri) {
        // The model is built from the page URI plus a tag cache tied to this controller; loadData,
        // the title and the favorite helper all cast getModel() back to this type.
        return new ClientSearchResultModel(modelUri, TagCache.forController(this));
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ClientSearchList";
    }

    @Override
    protected void loadData() {
        final ClientSearchResultModel result = (ClientSearchResultModel) getModel();
        // Clearing first keeps hits from an earlier load from piling up when loadData runs again.
        result.clearResult();
        final SearchCriteria criteria = result.getSearchOption();
        final BookSelection selection = criteria.getBookFilter();
        final List<EncryptedBook> allBooks = BookFactory.Store.listAllBooks();
        // An empty selection means no book filter, so every stored book is added to it; this
        // changes the criteria itself, so the title and the map page later see all books as
        // selected. Example: with three stored books and none picked, all three become selected
        // and are searched.
        if (selection.isEmpty()) {
            selection.addBookList(allBooks);
        }
        final String query = criteria.getKeyword();
        // An empty keyword skips every query and sets EMPTY status, and no history record is
        // written.
        if (ObjectUtils.isEmpty(query)) {
            result.setStatus(StatefulModel.LoadState.EMPTY);
        } else {
            for (final EncryptedBook book : allBooks) {
                // The loop walks the full store listing and skips books outside the selection, so
                // search order follows the store order.
                if (!selection.isSelected(book.getSequence())) {
                    continue;
                }
                final BookAccessor context;
                // A book that fails to open is skipped without logging, so it adds no hits and no
                // history record.
                try {
                    context = BookFactory.openBookContext(book.getSequence());
                } catch (final Exception ignore) {
                    continue;
                }
                // Only object types listed as icon layer items in the book's rating config pass
                // the descriptor check of the filter below.
                final List<?> renderableObjectIds = context.getRatingConfig().getStore()
                        .getLayerItems(RendererType.ICON);

                // The filter narrows by type descriptor; per object it accepts everything, since
                // acceptsObject returns true.
                final TableCallbacks.Filter filter = new TableCallbacks.Filter() {
                    @Override
                    public boolean accepts(@NonNull final TypeDescriptor descriptor) {
                        return renderableObjectIds.contains(descriptor);
                    }

                    @Override
                    public boolean accepts(@NonNull final MutableObject.MutableObjectHolder h) {
                        return acceptsObject(h.getObject());
                    }

                    public boolean acceptsObject(@NonNull final MutableObject o) {
                        return true;
                    }

                };

                // Hits in this book from both tables, summed from the counts returned by
                // addResults. Example: 4 class-table hits plus 2 photo hits store 6 in the history
                // record.
                int count = 0;

                final ClassTableManager tableManager = context.getBookConfig().getTable(ClassTableManager.class);

                final PhotoTableManager photoManager = context.getBookConfig().getTable(PhotoTableManager.class);

                count += result.addResults(book, tableManager.query(query, filter, null));
                count += result.addResults(book, photoManager.searchByName(query, filter, null));

                // A record is written for every searched book, including those with a count of 0.
                final SearchHistoryTable.SearchHistoryRecord record = SearchHistoryTable.SearchHistoryRecord
                        .create(criteria.getKeyword(), book.getSequence(), count);

                AuthorDatabaseManager.getInstance().getTable(SearchHistoryTableManager.class).insert(record);
            }
            // NORMAL is set once all books are searched, even when none gave a hit.
            result.setStatus(StatefulModel.LoadState.NORMAL);
        }
        // Listeners are notified in both the empty and the searched case.
        notifyChange("loadData");
    }

    @Override
    public ClientSearchListView createMvcView() {
        return new ClientSearchListView(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Clearing first keeps repeated toolbar builds from inflating search_list_menu more than
        // once.
        toolbar.getMenu().clear();
        toolbar.setTitle(buildTitle());
        if (null == favorite) {
            favorite = new SearchFavoriteHelper();
        }
        toolbar.inflateMenu(R.menu.search_list_menu);
        // The favorite helper gets the first chance at each click; only clicks it does not handle
        // are checked against the map item.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (favorite.getMenuItemClickListener().onMenuItemClick(item)) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_map) {
                    openMapPage();
                    return true;
                }
                return false;
            }
        });
        // Runs after the menu is inflated, so the favorite item state is refreshed against the
        // newly built menu.
        favorite.refreshMenuItem();
        return true;
    }

    @Override
    public boolean handleBack() {
        // The host activity's result is set to OK before the usual back handling; this is skipped
        // when no host activity is attached.
        final Activity hostActivity = getHostActivity();
        if (null != hostActivity) {
            hostActivity.setResult(Activity.RESULT_OK);
        }
        return super.handleBack();
    }

    private String buildTitle() {
        final ClientSearchResultModel model = (ClientSearchResultModel) getModel();
        // The default title shows only the keyword; when exactly one book is selected and the
        // filter can resolve it, the title also names that book. Example: a selection holding only
        // book 7 titled "Trip" gives the in-one-book title with "Trip" and the keyword; if book 7
        // resolves to null the default title stays.
        String title = getString(R.string.client_search_result_title, model.getSearchOption().getKeyword());

        final Set<Long> books = model.getSearchOption().getBookFilter().getSelectedIds();
        if (1 == books.size()) {
            final EncryptedBook book = model.getSearchOption().getBookFilter().getBook(books.iterator().next());
            if (book != null) {
                title = getString(R.string.client_search_in_one_book_title, book.getTitle(),
                        model.getSearchOption().getKeyword());
            }
        }
        return title;
    }

    void openBookDetail(@NonNull final SearchResultItem item) {
        final FragmentActivity hostActivity = getHostActivity();
        // Without a host activity there is nothing to start the book screen from, so the call does
        // nothing.
        if (null == hostActivity) {
            return;
        }
        // Opens the hit's book context at the hit's value; the false and 0 arguments are passed as
        // they stand.
        BookNavigator.startBookActivity(this, hostActivity, BookFactory.getBookContext(item.book),
                item.getValue(), false, 0);
    }

    void openMapPage() {
        final ClientSearchResultModel model = (ClientSearchResultModel) getModel();
        // The map data starts from this model's object cache, then receives the selected books,
        // the result objects and the photos.
        final SearchMapTagView data = new SearchMapTagView(false, model.getObjectCache(), null);
        final List<EncryptedBook> list = new ArrayList<>();
        final Map<Long, EncryptedBook> map = model.getSearchOption().getBookFilter().getBooksById();
        // The book list follows the selected ids, each looked up in the filter's books-by-id map.
        for (final Long id : model.getSearchOption().getBookFilter().getSelectedIds()) {
            list.add(map.get(id));
        }
        data.getPickState().getSelection().addBookList(list);
        data.addData(model.getObjects());
        data.persist();
        data.setPhotos(model.getPhotos());

        final ClientSearchMapPage page = new ClientSearchMapPage();
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("client_search_map").addParams(page.createModelArguments(page, data)).toUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Favorite toggle for the current keyword, which serves as both target id and favorite key;
     * every method reads the keyword from the page model at call time instead of keeping a copy.
     */
    private class SearchFavoriteHelper extends FavoriteMenuController {

        @Override
        public Object getTarget() {
            return getFavoriteItem();
        }

        @Override
        public Object getTargetId() {
            return getQuery();
        }

        protected SearchFavoriteHelper() {
            // Registers under the "client_search" name for the menu_favorite item.
            super("client_search", R.id.menu_favorite);
        }

        @Override
        @Nullable
        public Toolbar getToolbar() {
            return ClientSearchListPage.this.getToolbar();
        }

        public String getQuery() {
            return ((ClientSearchResultModel) ClientSearchListPage.this.getModel()).getSearchOption().getKeyword();
        }

        public SearchFavoriteTable.SearchFavorite getFavoriteItem() {

            return SearchFavoriteTable.SearchFavorite.create(
                    ((ClientSearchResultModel) ClientSearchListPage.this.getModel()).getSearchOption().getKeyword());
        }

        @Override
        public boolean isFavorite() {
            return AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class).isFavorite(
                    ((ClientSearchResultModel) ClientSearchListPage.this.getModel()).getSearchOption().getKeyword());
        }

        @Override
        public boolean canAdd() {
            // Adding happens inside this check: the favorite row is inserted and success is a
            // non-negative insert result.
            return AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class).insert(getFavoriteItem())
                    >= 0L;
        }

        @Override
        public boolean canRemove() {
            // Removal likewise happens inside this check and reports what removeFavorite returns
            // for the keyword.
            return AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class).removeFavorite(getQuery());
        }
    }
}
