/*
 * Shows a book's page tree as an indented list and forwards every row button to the owning
 * BookChapterEditorPage. In normal mode each row offers edit, add and remove buttons; in move mode
 * it offers source, insert and lower buttons. createView builds the RecyclerView and a scroll
 * listener that records the top visible row and its pixel offset. Each NORMAL model event then
 * installs a fresh PageTreeAdapter over the model's node list and scrolls back to that recorded
 * place. Row binding reads the model's edit mode and the presenter's selectedPage, which the row
 * click listener sets and clears, so choosing a source re-runs onModelEvent and redraws every row
 * against the new selection.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;

import java.io.File;
import java.util.List;

import org.melvario.model.TreeNode;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * Book Edit view controller.
 */
class BookChapterEditorPresenter extends FragmentView<ChapterEditModel> {
    /**
     * Pixel width of one tree level, read from app resources once when the class loads; a row at
     * depth d gets an indent of d times this value.
     */
    private static final int levelIndent =
            YomApp.getApp().getResources().getDimensionPixelOffset(R.dimen.tree_LevelIndent);

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter position and top offset of the first visible row. The scroll listener updates them
     * and each adapter swap reapplies them, so the list keeps its place when rows are rebuilt.
     */
    private int scrollPosition;
    private int scrollOffset;

    /**
     * Page chosen as the move source in MOVE_PAGE mode, or null when none is chosen. It is shared
     * by all rows through the inner view holder class and cleared after an insert or lower.
     */
    private BookPage selectedPage = null;

    BookChapterEditorPresenter(@NonNull BookChapterEditorPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(
            @NonNull LayoutInflater inflater, ViewGroup parent) {
        // view
        final FragmentActivity activity = getActivity();
        // Without an activity no layout manager can be built, so no view is returned.
        if (activity == null)
            return null;

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_chapter_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.book_chapter_PageListView);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new OrientedDividerDecoration(activity, 1));
        // Records state only when scrolling starts, settles or changes phase, not on every pixel.
        // The listener's recyclerView parameter hides the field of the same name.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (layoutManager == null)
                    return;

                View topView = layoutManager.getChildAt(0); // 获取可视的第一个view
                // An empty list has no child to measure, so the last saved position is kept.
                if (topView == null)
                    return;
                scrollOffset = topView.getTop();// 获取与该view的top
                scrollPosition = layoutManager.getPosition(topView);// 得到该View的数组位置
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Both the owning page and a NORMAL load state are required before touching the adapter.
        // The row listener also calls this with a null event, which is never read.
        BookChapterEditorPage _page = (BookChapterEditorPage) getOwner();
        if (_page == null)
            return;

        ChapterEditModel model = getModel();
        if (Model.LoadState.NORMAL != model.getStatus())
            return;

        // markShown sends later events down the update path; both paths end in a new adapter and a
        // scroll back to the saved row.
        if (model.isFirstShow()) {
            resetAdapter(_page, model);
            model.markShown();
        } else {
            updateAdapter(_page, model);
        }
    }

    private void resetAdapter(@NonNull BookChapterEditorPage page, @NonNull ChapterEditModel model) {
        // recyclerView and layoutManager are assigned only in createView, so changing the adapter
        // needs that to have run; this returns early while the page has no view.
        if (page.getView() == null)
            return;

        if (Model.LoadState.NORMAL != model.getStatus())
            return;

        // A new adapter rereads the model's node list and rebinds all rows, which is how edit mode
        // and selection changes reach the screen.
        recyclerView.setAdapter(new PageTreeAdapter(this));
        // Restores the row and offset recorded by the scroll listener; both fields start at 0, so
        // a list that was never scrolled opens at the top.
        layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
    }

    private void updateAdapter(@NonNull BookChapterEditorPage page, @NonNull ChapterEditModel model) {
        if (page.getView() == null)
            return;

        if (Model.LoadState.NORMAL != model.getStatus())
            return;

        recyclerView.setAdapter(new PageTreeAdapter(this));
        layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * Adapter with one row per node in the model's node list, including the root at depth 0.
     * Whole-row clicks go to PageSelectListener and row buttons go to each holder's own listener.
     */
    private class PageTreeAdapter extends ItemAdapter<
            TreeNode<Long, BookPage>,
            BookChapterEditorPresenter,
            PageItemViewHolder> {

        private final List<TreeNode<Long, BookPage>> pages;

        PageTreeAdapter(@NonNull BookChapterEditorPresenter ctrl) {
            super(ctrl, new PageSelectListener(ctrl));
            // The list is read once here; the presenter swaps in a new adapter on each model event
            // instead of notifying this one.
            pages = ctrl.getModel().getNodeList();
        }

        @Override
        public PageItemViewHolder createItemViewHolder(
                ViewGroup parent, int viewType, @NonNull BookChapterEditorPresenter owner, @NonNull LayoutInflater inflater) {
            return new PageItemViewHolder(this, parent);
        }

        /**
         * A position outside 0 to getItemCount() - 1 throws, as List.get does.
         */
        public TreeNode<Long, BookPage> getPageNode(int position) {
            return pages.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getPageNode(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /**
     * A whole-row click opens the node's page for editing through the owning page; the click does
     * nothing once that page is gone.
     */
    private static class PageSelectListener extends
            ItemAdapter.ItemClickHandler<TreeNode<Long, BookPage>, BookChapterEditorPresenter> {
        private PageSelectListener(@NonNull BookChapterEditorPresenter owner) {
            // Reads recyclerView at construction, so the adapter must be built after createView
            // has set it.
            super(owner, owner.recyclerView);
        }

        @Override
        public void onItemClick(int position, TreeNode<Long, BookPage> item, @NonNull BookChapterEditorPresenter owner) {
            BookChapterEditorPage page = (BookChapterEditorPage) owner.getOwner();
            if (page == null)
                return;

            page.openEditPage(item.getData());
        }
    }

    private class PageItemViewHolder extends ItemAdapter.ItemViewHolder<
            TreeNode<Long, BookPage>, PageTreeAdapter> {

        private final View levelIndentView;
        private final View editButtonLayout;
        private final View editButton;
        private final View addButton;
        private final View removeButton;
        private final View moveButtonLayout;
        private final View sourceButton;
        private final View insertButton;
        private final View lowerButton;
        private final TextView titleView;

        /**
         * Inflates one row and wires every button to the shared clickListener. Insert and lower
         * start hidden; only move-mode binding shows them, and only once a source is selected.
         */
        PageItemViewHolder(@NonNull PageTreeAdapter pageTreeAdapter, ViewGroup viewGroup) {
            super(pageTreeAdapter, viewGroup, R.layout.book_chapter_edit_pageitem);

            // A holder without a host could never reach the presenter from its click listener, so
            // creation fails at once.
            if (pageTreeAdapter.getHost() == null)
                throw new IllegalStateException("create view holder failed, owner not valid");

            levelIndentView = itemView.findViewById(R.id.book_chapter_edit_PageItem_LevelIndent);
            titleView = (TextView) itemView.findViewById(R.id.book_chapter_edit_PageItem_title);

            editButtonLayout = itemView.findViewById(R.id.book_chapter_edit_PageItem_EditBtnLayout);

            editButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_edit);
            // clickListener is set by a field initializer, which Java runs before this constructor
            // body, so it is already non-null here.
            editButton.setOnClickListener(clickListener);

            addButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_add);
            addButton.setOnClickListener(clickListener);

            removeButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_remove);
            removeButton.setOnClickListener(clickListener);

            moveButtonLayout = itemView.findViewById(R.id.book_chapter_edit_PageItem_MoveBtnLayout);

            sourceButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_source);
            sourceButton.setOnClickListener(clickListener);

            insertButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_insert);
            insertButton.setVisibility(View.GONE);
            insertButton.setOnClickListener(clickListener);

            lowerButton = itemView.findViewById(R.id.book_chapter_edit_PageItem_lower);
            lowerButton.setVisibility(View.GONE);
            lowerButton.setOnClickListener(clickListener);
        }

        @Override
        protected boolean bindItemWithController(@NonNull TreeNode<Long, BookPage> item, @NonNull LayoutInflater inflater,
                                 @NonNull ModelHost ctrl, @NonNull ModelView modelView) {
            BookChapterEditorPresenter _ctrl = (BookChapterEditorPresenter) ctrl;

            BookPage page = item.getData();

            // setup layout
            ViewGroup.LayoutParams layoutParams = levelIndentView.getLayoutParams();
            // Root rows get no indent; for example, depth 3 with a 16 px level indent gives a 48
            // px spacer.
            layoutParams.width = item.getDepth() * levelIndent;
            levelIndentView.setLayoutParams(layoutParams);

            // setup title
            if (item.getDepth() == 0) {
                // The root row stands for the whole book, so it shows the book's display title
                // rather than a page title.
                titleView.setText(((BookChapterEditorPage) modelView).getBook().getBook().getDisplayTitle(itemView.getContext()));
            } else {
                titleView.setText(page.getTitle());
            }

            if (ChapterEditModel.ChapterEditMode.NORMAL == _ctrl.getModel().getEditMode()) {
                moveButtonLayout.setVisibility(View.GONE);
                editButtonLayout.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                // Only leaf pages below the root get a remove button; the root and any page with
                // children keep it hidden.
                if (item.getDepth() == 0 || item.getChildren().size() > 0) {
                    removeButton.setVisibility(View.GONE);
                } else {
                    removeButton.setVisibility(View.VISIBLE);
                }
            } else if (ChapterEditModel.ChapterEditMode.MOVE_PAGE == _ctrl.getModel().getEditMode()) {
                editButtonLayout.setVisibility(View.GONE);
                if (item.getDepth() == 0) {
                    // INVISIBLE hides the move buttons but keeps their space, and the root can be
                    // neither a source nor a target.
                    moveButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    moveButtonLayout.setVisibility(View.VISIBLE);
                    if (selectedPage == null) {
                        moveButtonLayout.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.color_transparent));
                        sourceButton.setVisibility(View.VISIBLE);
                        insertButton.setVisibility(View.GONE);
                        lowerButton.setVisibility(View.GONE);
                    } else {
                        // selectedPageSelf is the selected page's own path, its parent path plus
                        // its id. A row whose path equals it is a direct child, and one starting
                        // with it plus a separator is a deeper descendant. With separator '/' and
                        // joinLongs giving "1/3" for selected page 7, self is "1/3/7". A row with
                        // path "1/3/7/9" matches, but "1/3/70" does not, because of the trailing
                        // separator.
                        String selectedPageSelf = BookHelper.joinLongs(selectedPage.getPath()) + File.separatorChar + selectedPage.getId();
                        String pagePath = BookHelper.joinLongs(page.getPath());
                        if (page.getId() == selectedPage.getId() || pagePath.equals(selectedPageSelf)
                                || pagePath.startsWith(selectedPageSelf + File.separatorChar)) {
                            // The selected page and every page beneath it get the highlight and
                            // only the source button, so insert and lower are never offered on
                            // them. Pressing source there deselects the page, or picks that row
                            // instead.
                            moveButtonLayout.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorPrimary));
                            sourceButton.setVisibility(View.VISIBLE);
                            insertButton.setVisibility(View.GONE);
                            lowerButton.setVisibility(View.GONE);
                        } else {
                            // Every other non-root row becomes a possible insert or lower target.
                            moveButtonLayout.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.color_transparent));
                            sourceButton.setVisibility(View.GONE);
                            insertButton.setVisibility(View.VISIBLE);
                            lowerButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Any other edit mode hides both button groups, leaving only the title.
                editButtonLayout.setVisibility(View.GONE);
                moveButtonLayout.setVisibility(View.GONE);
            }
            return false;
        }

        private View.OnClickListener clickListener = new PageItemClickListener();

        private class PageItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Each press re-reads the controller, owner page and bound node, so a detached or
                // unbound row does nothing.
                BookChapterEditorPresenter _ctrl = (BookChapterEditorPresenter) getControllerValue();
                if (_ctrl == null)
                    return;

                BookChapterEditorPage page = (BookChapterEditorPage) _ctrl.getOwner();
                if (page == null)
                    return;

                TreeNode<Long, BookPage> node = getCurrentItem();
                if (node == null)
                    return;

                // Dispatches by the pressed view's id, matching the ids wired in the constructor;
                // any other id is ignored.
                switch (v.getId()) {
                    case R.id.book_chapter_edit_PageItem_edit:
                        editPage(page, node);
                        break;
                    case R.id.book_chapter_edit_PageItem_add:
                        addPage(page, node, v);
                        break;
                    case R.id.book_chapter_edit_PageItem_remove:
                        removePage(page, node);
                        break;
                    case R.id.book_chapter_edit_PageItem_source:
                        selectSource(_ctrl, node);
                        break;
                    case R.id.book_chapter_edit_PageItem_insert:
                        insertSelectedPage(page, node);
                        break;
                    case R.id.book_chapter_edit_PageItem_lower:
                        lowerSelectedPage(page, node);
                        break;
                }
            }

            private void editPage(@NonNull BookChapterEditorPage page, @NonNull TreeNode<Long, BookPage> node) {
                BookPage owner = node.getData();
                page.viewPage(owner);
            }

            private void addPage(@NonNull BookChapterEditorPage page, @NonNull TreeNode<Long, BookPage> node, @NonNull View anchorView) {
                BookPage owner = node.getData();
                // Passes the node's own path (its parent path, '/', its id) and its current child
                // count to the owner page's menu, anchored at the add button.
                page.showMenu(BookHelper.joinLongs(owner.getPath()) + "/" + owner.getId(),
                        node.getChildren().size(),
                        anchorView);
            }

            private void removePage(@NonNull BookChapterEditorPage page, @NonNull TreeNode<Long, BookPage> node) {
                BookPage owner = node.getData();
                page.editPage(owner);
            }


            private void selectSource(@NonNull BookChapterEditorPresenter _ctrl, @NonNull TreeNode<Long, BookPage> node) {
                BookPage current = node.getData();
                // Pressing the selected row again deselects it; pressing any other row moves the
                // selection there.
                if (selectedPage == null) {
                    selectedPage = current;
                } else if (selectedPage.getId() == current.getId()) {
                    selectedPage = null;
                } else {
                    selectedPage = current;
                }

                // Rebinds all rows through onModelEvent, so highlights and the insert and lower
                // buttons follow the new selection.
                _ctrl.onModelEvent(null);
            }

            private void insertSelectedPage(@NonNull BookChapterEditorPage page, @NonNull TreeNode<Long, BookPage> node) {
                BookPage current = node.getData();
                // Moves the selected source before this row's page, then clears the selection so
                // the next bind shows source buttons again.
                insertPageAt(page, selectedPage, current);
                selectedPage = null;
            }

            private void lowerSelectedPage(@NonNull BookChapterEditorPage page, @NonNull TreeNode<Long, BookPage> node) {
                BookPage current = node.getData();
                // Moves the selected source under this row's page through lowerPageBelong, then
                // clears the selection.
                movePageBelow(page, selectedPage, current);
                selectedPage = null;
            }

            private void insertPageAt(@NonNull BookChapterEditorPage page, @NonNull BookPage source, @NonNull BookPage dest) {
                page.insertPageBefore(source, dest);
            }

            private void movePageBelow(@NonNull BookChapterEditorPage page, @NonNull BookPage source, @NonNull BookPage dest) {
                page.lowerPageBelong(source, dest);
            }
        }
    }

}
