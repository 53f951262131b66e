/*
 * Runs the offline-map settings screen: it builds a MapOfflineModel from the page URI and shows it
 * through MapOfflineTabs, one tab per provider. The model keeps its own book filter plus the Baidu
 * and AMap sub-models, each with its own filter, and this controller keeps all three in step.
 * loadData fills each filter with every stored book. A book selection made through the toolbar's
 * filter action is written into all three filters before the page is notified.
 */
package com.melvario.yomemory.common.map.offline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;

import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class MapOfflineConfigPage extends YomController {

    /**
     * Tag for the book-pick request code, here MapOfflineConfig.PickBook. It is built during field
     * initialization, which works because getPageName returns a constant.
     */
    private final String pickBookTag = getPageName() + ".PickBook";

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        // Returns the concrete MapOfflineModel, which loadData and the book picker cast getModel
        // back to.
        return createModel25(uri);
    }

    @Override
    public MapOfflineTabs createMvcView() {
        return createTabs();
    }

    public MapOfflineTabs createTabs() {
        return new MapOfflineTabs(this);
    }

    @NonNull
    public MapOfflineModel createModel25(final Uri uri) {
        return new MapOfflineModel(uri);
    }

    @Override
    protected void loadData() {
        final MapOfflineModel model = (MapOfflineModel) getModel();
        model.getBookFilter().addBookList(BookFactory.Store.listAllBooks());
        model.getBaiduModel().getBookFilter().addBookList(BookFactory.Store.listAllBooks());
        model.getAmapModel().getBookFilter().addBookList(BookFactory.Store.listAllBooks());
        // The status becomes NORMAL only after all three filters are filled; MapOfflineTabs builds
        // its pages only in that state.
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.map_config_offline);
        toolbar.inflateMenu(R.menu.map_offline_data);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (R.id.menu_book_filter == i)
                    releaseView();

                // Returns false whichever menu item was clicked.
                return false;
            }
        });
        return true;
    }

    /**
     * Starts the book_pick page with the current selection as old_value, joined with commas, so
     * ids 3 and 7 are passed as 3,7.
     */
    private void releaseView() {

        final MapOfflineModel model = (MapOfflineModel) getModel();

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.ui_book_pick));
        args.putString("status", BookStatusType.NORMAL.name());
        args.putString("old_value", ObjectUtils.Joiner.join(",", model.getBookFilter().getSelectedIds()));
        FragmentFactory.startPageIntent(this, getHostActivity(), "book_pick",
                args, Intent.ACTION_EDIT, createRequestCode(pickBookTag,
                        new ActivityResultHandler.AsyncResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull final String value) {
                                // An empty pick shows a hint and keeps the previous selection in
                                // all three filters.
                                if (ObjectUtils.isEmpty((CharSequence) value)) {
                                    UiUtil.showToast(R.string.client_search_book_count_zero_hint);
                                    return;
                                }
                                final long[] bookIds = ObjectUtils.Joiner.parseLongs(value);
                                model.getBookFilter().setSelectedIds(bookIds);
                                model.getBaiduModel().getBookFilter().setSelectedIds(bookIds);
                                model.getAmapModel().getBookFilter().setSelectedIds(bookIds);
                                // The sub-models are marked changed as well as the parent, because
                                // each tab page is launched with its own sub-model rather than the
                                // parent.
                                model.getBaiduModel().markChanged(-1);
                                model.getAmapModel().markChanged(-1);
                                model.markChanged(-1);
                                notifyChange("pickBook");
                            }
                        }));
    }

    @Override
    @NonNull
    public String getPageName() {
        return "MapOfflineConfig";
    }
}
