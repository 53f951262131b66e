/*
 * Shows a chapter's pages as a read-only indented list without the root, highlights the last
 * viewed page and scrolls to it. Pages open on a row tap or a fling to a border. createView sets
 * up the RecyclerView with a ScrollStateSaver and registers the presenter on the default EventBus,
 * and onDestroyView unregisters it. The first NORMAL model event builds the adapter and seeds the
 * saved scroll position from the stored last page; every event then restores that position. A
 * PageChangeEvent updates and persists the last page id, refreshes the affected rows and scrolls
 * to the new page.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.util.SwipeUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.TreeNode;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ThreadMode2;

public class BookChapterViewerPresenter extends FragmentView<BookChapterViewerModel> {
    /**
     * Created in createView and attached as a scroll listener; holds the position that
     * restorePosition scrolls back to.
     */
    private ScrollStateSaver scrollHelper;
    /**
     * Half the display height in pixels, read once at class load and used as the offset for saved
     * positions; a 1920 px tall display gives 960.
     */
    private static final int halfScreenHeight =
            YomApp.getAppResources().getDisplayMetrics().heightPixels / 2;
    /**
     * Stays null until the first NORMAL model event, then is kept; findPosition checks for null.
     */
    private ViewerPageAdapter adapter;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    public BookChapterViewerPresenter(BookChapterViewerPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(
            @NonNull LayoutInflater inflater, ViewGroup parent) {
        // view
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return null;

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_chapter_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.book_chapter_PageListView);
        scrollHelper = new ScrollStateSaver(recyclerView);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new OrientedDividerDecoration(activity, 1));
        recyclerView.addOnScrollListener(scrollHelper);

        // register event handler
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookChapterViewerPage _page = (BookChapterViewerPage) getOwner();
        if (_page == null)
            return;

        BookChapterViewerModel model = getModel();
        if (Model.LoadState.NORMAL != model.getStatus()) {
            return;
        }

        Toolbar toolbar = _page.getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(model.getEncryptedBook().getDisplayTitle(toolbar.getContext()));
        }
        // The adapter is built only once; later events skip this block and only restore the saved
        // scroll position.
        if (adapter == null) {
            adapter = new ViewerPageAdapter(this);
            recyclerView.setAdapter(adapter);
            long lastPageId = model.getChapterUiOption().getLastPageId();
            int position = adapter.indexOfPage(lastPageId);
            // Position 0 (the first row) and -1 (page not listed) leave the saved position unset.
            if (position > 0) {
                scrollHelper.setSavedPosition(position, halfScreenHeight);
            }
        }
        scrollHelper.restorePosition();
    }

    /**
     * Lists every node after the root, so adapter position i holds node list index i + 1. With
     * [root, A, B], A sits at 0 and B at 1.
     */
    private static class ViewerPageAdapter extends ListPresenter<
            TreeNode<Long, BookPage>,
            BookChapterViewerModel,
            BookChapterViewerPresenter> {

        ViewerPageAdapter(@NonNull BookChapterViewerPresenter presenter) {
            super(presenter, new ViewerPageClickListener(presenter));
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(Class viewTypeClass, @NonNull BookChapterViewerPresenter owner,
                                              @NonNull ViewGroup parent, @NonNull ViewGroup.LayoutParams layoutParams) {
            return new ViewerPageViewHolder(this, parent);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<TreeNode<Long, BookPage>>> buildItems(
                @NonNull BookChapterViewerModel model) {
            // skip first for list
            List<TreeNode<Long, BookPage>> roots = model.getNodeList();
            List<MultiTypeAdapter.ViewTypeItem<TreeNode<Long, BookPage>>> list = new ArrayList<>();
            int size = roots.size();
            // Starts at 1 to drop the root node.
            for (int i = 1; i < size; i++) {
                list.add(new MultiTypeAdapter.ViewTypeItem<>(
                        ViewerPageViewHolder.class,
                        roots.get(i)));
            }
            return list;
        }

        /**
         * Linear search over the built items by page id; returns -1 when no row matches.
         */
        int indexOfPage(long pageId) {
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount; i++) {
                TreeNode<Long, BookPage> node = getItem(i);
                assert node != null;
                if (pageId == node.getData().getId()) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static class ViewerPageClickListener
            extends ItemAdapter.ItemClickHandler<TreeNode<Long, BookPage>, BookChapterViewerPresenter> {
        private ViewerPageClickListener(@NonNull BookChapterViewerPresenter owner) {
            super(owner, owner.recyclerView);
        }


        @Override
        public void onItemClick(int position, TreeNode<Long, BookPage> item,
                                @NonNull BookChapterViewerPresenter owner) {
            // A row tap opens the tapped page through openPage.
            owner.openPage(item.getData(), false);
        }
    }

    private static class ViewerPageViewHolder
            extends ItemAdapter.ItemViewHolder<TreeNode<Long, BookPage>, ViewerPageAdapter> {
        private static final int levelIndent =
                YomApp.getApp().getResources().getDimensionPixelOffset(R.dimen.tree_LevelIndent);

        private final View boxView;
        private final View levelIndentView;
        private final View mapButton;
        private final TextView titleView;

        ViewerPageViewHolder(ViewerPageAdapter adapter, ViewGroup parent) {
            super(adapter, parent, R.layout.book_chapter_view_pageitem);

            boxView = findView(itemView, R.id.book_chapter_view_box);
            levelIndentView = findView(itemView, R.id.book_chapter_view_PageItem_LevelIndent);

            titleView = (TextView) findView(itemView, R.id.book_chapter_view_PageItem_title);

            mapButton = findView(itemView, R.id.book_chapter_view_PageItem_map);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookChapterViewerPage page = (BookChapterViewerPage) getController();
                    TreeNode<Long, BookPage> item = getCurrentItem();
                    if (item == null || page == null) {
                        return;
                    }

                    page.showPageInMap(item.getData());
                }
            });
        }


        @Override
        protected boolean bindItemWithController(@NonNull TreeNode<Long, BookPage> item, @NonNull LayoutInflater inflater, @NonNull ModelHost ctrl, @NonNull ModelView modelView) {

            BookChapterViewerPage page = (BookChapterViewerPage) modelView;
            BookPage bookPage = item.getData();

            // The row matching the stored last page id gets the selected background; every other
            // row is reset to white, since holders are reused.
            long selectedId = ((BookChapterViewerModel) page.getControllerModel()).getChapterUiOption().getLastPageId();
            if (bookPage.getId() == selectedId) { // judge current page
                boxView.setBackgroundResource(R.drawable.bg_row_selected);
            } else {
                boxView.setBackgroundColor(Color.WHITE);
            }

            // setup layout
            ViewGroup.LayoutParams layoutParams = levelIndentView.getLayoutParams();
            // The root is not listed, so depth 1 rows get no indent and depth 3 rows get two
            // levels.
            layoutParams.width = (item.getDepth() - 1) * levelIndent;
            levelIndentView.setLayoutParams(layoutParams);

            // setup title
            titleView.setText(bookPage.getTitle());

            // setup map
            mapButton.setVisibility(View.GONE);

            return false;
        }


    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onChapterChange(final PageChangeEvent arg) {
        if (arg == null)
            return;

        final BookChapterViewerPage page = (BookChapterViewerPage) getOwner();
        if (page == null)
            return;

        final BookChapterViewerModel model = getModel();
        long oldId = model.getChapterUiOption().getLastPageId();
        final long startId = arg.startPageId;
        long endId = arg.endPageId;
        model.getChapterUiOption().setLastPageId(endId);
        // The save runs asynchronously and reads the option when the task runs, so it writes the
        // last page id held at that moment.
        UiUtil.runOnThread(page.getPageName() + ".onChapterChange()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                ChapterUiOption.saveOption(model);
            }
        });

        int oldPos = findPosition(oldId);
        int startPos = findPosition(startId);
        int endPos = findPosition(endId);

        // When the end page is the old last page, only that row is refreshed. Otherwise the start
        // row is refreshed, and the end row too unless it equals start. With old at 1, start at 2
        // and end at 3, rows 1, 2 and 3 are refreshed. A -1 position is never notified, and every
        // position is -1 while adapter is null.
        if (oldPos >= 0) {
            adapter.notifyItemChanged(oldPos);
        }
        if (startPos >= 0 && oldPos != endPos) {
            adapter.notifyItemChanged(startPos);
        }
        if (endPos >= 0 && startPos != endPos && oldPos != endPos) {
            adapter.notifyItemChanged(endPos);
        }

        scrollToPosition(endPos, halfScreenHeight);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onFlingToBorder(SwipeUtil.FragmentRequestEntry arg) {
        BookChapterViewerModel model = getModel();
        // A position value of 5 asks for the next page and any other value for the previous one;
        // when no page is found, nothing happens.
        BookPage page = model.findPage(arg.getRequest(), 5 == arg.getPosition());
        if (page == null)
            return;

        openPage(page, true);
    }

    private void openPage(@NonNull final BookPage page, boolean block) {
        final BookChapterViewerPage _page = (BookChapterViewerPage) getOwner();
        if (_page == null)
            return;

        // showPage is handed to an async thread rather than run on the caller's thread.
        UiUtil.runOnThread(_page.getPageName() + ".onPageItemClicked()", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                _page.showPage(page);
            }
        });
    }

    private int findPosition(long id) {
        // Before the first model event there is no adapter, so every id maps to -1.
        if (adapter == null) {
            return -1;
        }

        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            TreeNode<Long, BookPage> node = adapter.getItem(i);
            if (node != null && id == node.getData().getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves the position before restoring it, so later model events also return to this row.
     */
    private void scrollToPosition(int pos, int viewHeight) {
        scrollHelper.setSavedPosition(pos, viewHeight);
        scrollHelper.restorePosition();
    }
}
