/*
 * Shows the books in a two-column grid, with one of two card types per book. Installed books
 * (NORMAL status) get local cards and every other status gets a download card. The adapter builds
 * its rows by walking each BookStatusType in enum order and asking BookInstallManager for that
 * type's books. Card height is computed once in createLayoutManager and applied by each holder
 * after its first layout. Progress and install-message updates reach a card only while it has a
 * bound view holder; other rows show the model's stored state when they are next bound. Local
 * cards hand taps, long presses and button clicks to the owning BookListPage.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.ObservingListAdapter;
import com.melvario.yomemory.common.ui.RefreshListFragmentView;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.model.Message2;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ProgressTracker;

/**
 * 书籍列表视图
 * Book list view
 */
public class BookListView
        extends RefreshListFragmentView<Book, BookPickModel> {

    /**
     * itemWidth is half the screen width in pixels and itemHeight keeps a 3:4 width-to-height
     * ratio; both are set in createLayoutManager, and itemHeight is applied to every card by
     * applyItemHeight.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * createAdapter and createController each build a new BookListAdapter through
     * createListAdapter, because that class serves both as item adapter and as observing
     * controller.
     */
    @Override
    protected ItemAdapter createAdapter() {
        return createListAdapter();
    }

    @Override
    protected ObservingListAdapter createController() {
        return createListAdapter();
    }

    /**
     * Goes through getListAdapter, which calls the superclass implementation directly, so the
     * adapter the parent caches is returned without recursing back into this override.
     */
    @Override
    protected MultiTypeAdapter getOrCreateAdapter() {
        return getListAdapter();
    }
    /* ************************************************************ *
     * Constructor & initialization methods
     * ************************************************************ */

    /**
     * 构造方法
     * Constructor
     *
     * @param page the outer page
     */
    BookListView(@NonNull BookListPage page) {
        super(page);
    }

    /**
     * Single factory for the adapter used by both createAdapter and createController; overriding
     * it changes both.
     */
    protected BookListAdapter createListAdapter() {
        return new BookListAdapter(this);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(@NonNull final Activity context) {
        // The divisor matches the span count of 2, so each card is one column wide; integer
        // arithmetic, e.g. a 1080 px wide screen gives 540 by 720, and 1081 px also gives 540 by
        // 720.
        itemWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        itemHeight = itemWidth * 4 / 3;
        return new GridLayoutManager(context, 2);
    }

    protected BookListAdapter getListAdapter() {
        // The cast holds because in this class the cached adapter comes from createListAdapter.
        return (BookListAdapter) super.getOrCreateAdapter();
    }

    /**
     * Pushes a download task and status to one book's card without rebinding the list. A book not
     * in the list, a row with no live view holder, or a row shown as a local card is ignored.
     */
    void updateBookItem(@NonNull final Book book, @Nullable final DownloadItem<Book> result,
            final DownloadHelper.DownloadStatus progress) {

        final int position = indexOf(book);

        if (position < 0) {
            return;
        }
        // findViewHolderForAdapterPosition returns null for rows that are scrolled out of view or
        // not yet laid out.
        final RecyclerView.ViewHolder viewHolder = getRecyclerView()
                .findViewHolderForAdapterPosition(position);

        if (viewHolder == null) {
            // it is not in sight
            return;
        }
        // Only download cards have progress views, so a local card at this position is left as it
        // is.
        if (DownloadItemHolder.class.isInstance(viewHolder)) {
            ((DownloadItemHolder) viewHolder).updateProgress(result, progress);
        }
    }

    /**
     * Same lookup as updateBookItem, keyed by the tracker's book, but forwards the textual install
     * message instead of a download status.
     */
    void updateItemMessage(final ProgressTracker<EncryptedBook, String> progress) {

        final int position = indexOf(progress.getKey());

        if (position < 0) {
            return;
        }
        final RecyclerView.ViewHolder viewHolder = getRecyclerView()
                .findViewHolderForAdapterPosition(position);

        if (viewHolder == null) {
            // it is not in sight
            return;
        }
        if (DownloadItemHolder.class.isInstance(viewHolder)) {
            ((DownloadItemHolder) viewHolder).updateDownloadMessage(progress);
        }
    }
    /* ************************************************************ *
     * ID methods
     * ************************************************************ */

    @Override
    protected int getLayoutId() {
        // The swipe layout and list ids below must exist in this layout for the parent view to
        // find them.
        return R.layout.common_refreshlist_with_toolbar;
    }

    @Override
    protected int getSwipeLayoutId() {
        return R.id.common_swipe_layout;
    }

    @Override
    protected int getListViewId() {
        return R.id.common_ListView;
    }

    /**
     * Rebuilds its rows from BookInstallManager on each load and picks a holder class per book.
     * createHolder must handle every holder class that loadItems emits.
     */
    class BookListAdapter
            extends ObservingListAdapter<Book, BookPickModel, BookListView> {

        BookListAdapter(@NonNull final BookListView view) {
            super(view);
        }

        @NonNull
        @Override
        protected List<? extends MultiTypeAdapter.ViewTypeItem<Book>> loadItems(@NonNull final BookListView view) {
            final List<MultiTypeAdapter.ViewTypeItem<Book>> items = new ArrayList<>();

            // The outer loop fixes the row order: all books of one status type come before those
            // of the next, and within a type the manager's order is kept. A book returned under
            // two types would appear twice.
            for (final BookStatusType type : BookStatusType.values()) {
                for (final Book book : BookInstallManager.getInstance().getBooksByType(type)) {
                    // The holder class is the view-type key: NORMAL books become local cards and
                    // every other status becomes a download card.
                    if (BookStatusType.NORMAL == type) {
                        // normal book, shown as local item
                        items.add(new MultiTypeAdapter.ViewTypeItem<>(LocalItemHolder.class, book));
                    }
                    else {
                        // other states are shown as download item
                        items.add(new MultiTypeAdapter.ViewTypeItem<>(DownloadItemHolder.class, book));
                    }
                }
            }
            return items;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull final Class<? extends ItemAdapter.ItemViewHolder<Book, ?>> holderClass,
                @NonNull final BookListView view, @NonNull final LayoutInflater inflater) {

            // Every row is wrapped in the same float box, whatever its holder class. Inflating
            // with a null parent means the root's layout_* attributes from the XML are not
            // applied.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(
                @NonNull final Class holderClass,
                @NonNull final BookListView view, @NonNull final ViewGroup itemContainer,
                @NonNull final ViewGroup.LayoutParams params) {

            // Compared by identity with the classes emitted in loadItems; each holder inflates its
            // own layout into the given container.
            if (LocalItemHolder.class == holderClass) {
                return new LocalItemHolder(this, itemContainer);
            }
            if (DownloadItemHolder.class == holderClass) {
                return new DownloadItemHolder(this, itemContainer);
            }
            // loadItems only emits the two holder classes above, so other classes get no holder.
            return null;
        }
    }

    /**
     * Action handler that the binder attaches to the download card's button. It returns true when
     * the page or its host activity is gone. Otherwise it asks the page to confirm cancelling for
     * the two cancel actions, does nothing for any other action, and returns false.
     */
    private class BookItemActionListener extends BookActionBinder.BookActionView.ImageActionView {

        protected BookItemActionListener(@NonNull final ImageView actionButton) {
            super(actionButton);
        }

        @Override
        public boolean handleClick(@NonNull final View itemView, @NonNull final BookActionBinder.ActionType type,
                @NonNull final Book book) {

            // The owner can be null, for example when the page no longer holds this view, so it is
            // checked before use.
            final BookListPage page = (BookListPage) BookListView.this.getOwner();

            if (page == null) {
                // stop handle
                return true;
            }
            if (page.getHostActivity() == null) {
                // host does not exist
                return true;
            }

            // UPDATE_CANCEL and DOWNLOAD_CANCEL lead to the same confirmation dialog.
            switch (type) {
                case UPDATE_CANCEL:
                case DOWNLOAD_CANCEL:
                    // cancel download tip
                    page.confirmCancelDownload(book);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Common base for both cards. Subclass constructors must assign coverView, nameView and
     * descView before the first bind, and supply the cover URI that decides whether the image is
     * shown.
     */
    private abstract class BookItemHolder
            extends ItemAdapter.ItemViewHolder<Book, BookListAdapter> {

        ImageView coverView;
        TextView nameView;
        TextView descView;

        /**
         * 构造方法
         * Constructor
         *
         * @param adapter the adapter
         * @param container the container
         * @param layoutId the id of item view
         */
        protected BookItemHolder(
                @NonNull final BookListAdapter adapter, @NonNull final ViewGroup container,
                final int layoutId) {

            super(adapter, container, layoutId);
        }

        /**
         * Returning null hides the cover and leaves only the title and author text.
         */
        protected abstract Uri getCoverUri();

        @Override
        protected boolean bindItemWithController(@NonNull final Book book,
                @NonNull final LayoutInflater inflater,
                @NonNull final ModelHost host,
                @NonNull final ModelView modelView) {

            // Both branches keep the name and description visible. Only the cover toggles, and it
            // uses GONE so it takes no space when hidden.
            final Uri coverUri = getCoverUri();

            if (coverUri != null) {
                // set image
                coverView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                coverView.setImageURI(coverUri);
            }
            else {
                // show text only
                coverView.setVisibility(View.GONE);
                nameView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
            }
            // The title is resolved with the item view's context; the description is the name from
            // the book's author info.
            nameView.setText(book.getDisplayTitle(itemView.getContext()));
            descView.setText(book.getAuthorInfo().getName());
            // Subclasses stop binding only when this returns true, so returning false lets them
            // continue.
            return false;
        }

        /**
         * Forces the card height to itemHeight once the view has had its first global layout and
         * holds layout params from its parent. The listener removes itself first, so the height is
         * set once per view instead of on every layout pass; the width is left to the grid.
         */
        protected void applyItemHeight(@NonNull final View itemView) {
            itemView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    itemView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                    final ViewGroup.LayoutParams layoutParams = itemView
                                            .getLayoutParams();
                                    layoutParams.height = BookListView.this.itemHeight;
                                    itemView.setLayoutParams(layoutParams);
                                }
                            });
        }
    }

    /**
     * Card for books that are not installed. Its progress views start hidden and zeroed, and every
     * bind resets them again, so a reused holder does not keep the previous book's progress. All
     * progress drawing goes through BookActionBinder with this holder's progress view and action
     * listener.
     */
    private class DownloadItemHolder extends BookItemHolder {

        private final BookActionBinder.ProgressView progressController;
        private final BookItemActionListener itemActionListener;

        private final ViewGroup progressBox;
        private final ProgressBar progressBar;
        private final TextView progressTitle;
        private final FloatingActionButton actionButton;

        /**
         * 构造方法
         * Constructor
         *
         * @param adapter the adapter
         * @param container the container
         */
        protected DownloadItemHolder(
                @NonNull final BookListAdapter adapter, @NonNull final ViewGroup container) {

            super(adapter, container, R.layout.book_list_download_item);
            final View view = itemView;

            coverView = (ImageView) view.findViewById(R.id.book_list_item_front_cover);
            nameView = (TextView) view.findViewById(R.id.book_list_item_book_name);
            descView = (TextView) view.findViewById(R.id.book_list_item_book_desc);
            progressBox = (ViewGroup) view
                    .findViewById(R.id.book_list_download_item_progress_box);
            progressBar = (ProgressBar) view.findViewById(R.id.book_list_download_item_progress);
            progressTitle = (TextView) view
                    .findViewById(R.id.book_list_download_item_progress_title);
            actionButton = (FloatingActionButton) view
                    .findViewById(R.id.book_list_item_book_btn);

            // Initial state: button and progress box hidden, bar at 0 and no title until a status
            // arrives.
            actionButton.setVisibility(View.INVISIBLE);
            progressBox.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
            progressTitle.setText(null);
            // The progress view wraps the box, bar and title so the binder can drive them
            // together.
            progressController = new BookActionBinder.ProgressView.ProgressBarView(progressBox,
                    progressBar, progressTitle);
            itemActionListener = new BookItemActionListener(actionButton);
            applyItemHeight(view);
        }

        @Override
        protected Uri getCoverUri() {
            // Prefers a local thumbnail whose path is built from the cover URL, the book's edit
            // version serial number and the thumbnail size. It falls back to the remote URL, and a
            // null URL from the model hides the cover.
            final Book book = getCurrentItem();
            if (book == null) {
                return null;
            }

            final String url = BookListView.this.getModel().getCoverUri(book);

            if (url == null) {
                // no url, show text title only
                return null;
            }
            // try to find thumbnail
            final String thumb = AppPaths
                    .getThumbnailPath(url, book.getEditVersion().getSerialNumber(),
                            ThumbnailUtil.thumbnailSize);
            final File thumbFile = new File(thumb);

            // The thumbnail path is only a candidate; a file that is not on disk falls through to
            // the network URL.
            if (thumbFile.exists()) {
                // thumbnail exists, use it
                return Uri.fromFile(thumbFile);
            }
            // use url, network file
            return Uri.parse(url);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final Book book,
                @NonNull final LayoutInflater inflater,
                @NonNull final ModelHost host,
                @NonNull final ModelView modelView) {
            // A true from the base binding ends binding before the progress views are touched.
            if (super.bindItemWithController(book, inflater, host, modelView)) {
                return true;
            }

            // retrieve download progress
            final BookPickModel model = BookListView.this.getModel();
            // Progress is only applied when the book has both a download task and a stored status.
            // Otherwise the progress views keep the initial state set here.
            actionButton.setVisibility(View.INVISIBLE);
            progressBox.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
            progressTitle.setText(null);
            // A book without a download task keeps the reset state above, and so does a task that
            // has no stored status.
            final DownloadItem<Book> t = model.getDownloadTask(book);
            if (t != null) {
                final DownloadHelper.DownloadStatus progress = BookListView.this.getModel()
                        .getDownloadProgress(book);

                if (progress != null) {
                    updateProgress(t, progress);
                }
                return false;
            }
            return false;
        }

        /**
         * Also called from updateBookItem with a task and status that may be null. The holder's
         * current item is used, so a holder without an item does nothing.
         */
        private void updateProgress(@Nullable final DownloadItem<Book> result,
                @Nullable final DownloadHelper.DownloadStatus progress) {
            final Book book = getCurrentItem();
            if (book == null) {
                return;
            }
            BookActionBinder.bindBook(book, result, progress, progressController,
                    itemActionListener);
        }

        /**
         * Shows the textual install progress for the holder's current book through the same
         * progress view and listener as download updates.
         */
        private void updateDownloadMessage(
                @NonNull final ProgressTracker<? extends Book, String> tracker) {
            final Book book = getCurrentItem();
            if (book == null) {
                return;
            }
            BookActionBinder.showInstallProgress(book, tracker, progressController,
                    itemActionListener);
        }
    }

    /**
     * Card for installed books. A tap calls page.handleStatus, a long press toggles edit mode, the
     * action button removes the book in edit mode or converts its format otherwise, and the
     * compatibility badge offers an update check. These listeners are set once and read the page
     * and current item at click time, so they stay correct as the holder is reused.
     */
    private class LocalItemHolder extends BookItemHolder {

        private FloatingActionButton actionButton;
        private View itemClickView;
        private View incompatibleView;
        private View mapStatusBox;
        private ImageView mapStatusIcon;

        /**
         * 构造方法
         * Constructor
         *
         * @param adapter the adapter
         * @param container the container
         */
        LocalItemHolder(final BookListAdapter adapter,
                @NonNull final ViewGroup container) {

            super(adapter, container, R.layout.book_list_local_item);
            final View view = itemView;

            // Hidden until bind decides; bind shows it for every book that is not the default
            // book.
            incompatibleView = view.findViewById(R.id.book_list_item_not_fully_compatible);
            incompatibleView.setVisibility(View.GONE);
            incompatibleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final BookListPage page = (BookListPage) BookListView.this.getOwner();

                    if (page == null) {
                        return;
                    }
                    final Book book = getCurrentItem();

                    if (book == null) {
                        return;
                    }
                    // The snackbar action captures this book and asks the page to check it for an
                    // update.
                    UiUtil.showSnackBar(page,
                            Message2.ofResId(R.string.book_not_fully_compatible_msg),
                            Message2.ofResId(R.string.menu_check_update),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    page.checkBookUpdate(book);
                                }
                            });
                }
            });
            coverView = (ImageView) view.findViewById(R.id.book_list_item_front_cover);
            nameView = (TextView) view.findViewById(R.id.book_list_item_book_name);
            descView = (TextView) view.findViewById(R.id.book_list_item_book_desc);
            actionButton = (FloatingActionButton) view.findViewById(R.id.book_list_item_book_btn);
            // Hidden until a bind in edit mode shows it with the close icon.
            actionButton.setVisibility(View.GONE);
            actionButton.setClickable(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final BookListPage page = (BookListPage) BookListView.this.getOwner();

                    if (page == null) {
                        return;
                    }
                    final Book book = getCurrentItem();

                    if (book == null) {
                        return;
                    }
                    // Edit mode is read from the model when clicked, which picks between removal
                    // (after confirmation) and format conversion.
                    if (BookListView.this.getModel().isEditMode()) {
                        // delete local copy
                        page.confirmRemove(book);
                    }
                    else {
                        // convert format
                        page.convertFormat(book);
                    }
                }
            });
            itemClickView = view.findViewById(R.id.book_list_item_click_view);
            itemClickView.setClickable(true);
            itemClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final BookListPage page = (BookListPage) BookListView.this.getOwner();

                    if (page == null) {
                        return;
                    }
                    final Book b = getCurrentItem();
                    if (b == null) {
                        return;
                    }
                    page.handleStatus(b);
                }
            });
            // Returning true marks the long press as handled, so the tap listener does not also
            // run for the same press.
            itemClickView.setLongClickable(true);
            itemClickView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    final BookListPage page = (BookListPage) BookListView.this.getOwner();

                    if (page == null) {
                        return false;
                    }
                    page.toggleEditMode();
                    return true;
                }
            });
            applyItemHeight(view);
            mapStatusBox = findView(view, R.id.book_list_item_map_status_box);
            mapStatusIcon = (ImageView) findView(view, R.id.book_list_item_map_status_icon);
        }

        @Override
        protected Uri getCoverUri() {
            final Book book = getCurrentItem();
            if (book == null) {
                return null;
            }

            // Only a cover file that exists locally is used; a null or missing file gives no
            // cover.
            final File cover = BookFileUtil.getCoverImageFile(book);

            if (cover != null && cover.exists()) {
                // cover file exists, use it
                return Uri.fromFile(cover);
            }
            return null;
        }

        @Override
        protected boolean bindItemWithController(@NonNull final Book book,
                @NonNull final LayoutInflater inflater,
                @NonNull final ModelHost host,
                @NonNull final ModelView modelView) {

            if (super.bindItemWithController(book, inflater, host, modelView)) {
                return true;
            }

            // The incompatibility badge is shown for every book that BookFactory does not report
            // as the default book.
            if (BookFactory.isDefaultBook(book)) {
                incompatibleView.setVisibility(View.GONE);
            }
            else {
                incompatibleView.setVisibility(View.VISIBLE);
            }
            final ObjectSelection s = AuthorSession.getInstance().getSelection();

            if (book.getSequence() > 1 && book.getAuthor() != s.getGid()) {
                CollectionUtils.contains(s.getExcludedIds(), book.getSequence());
            }
            // In edit mode the action button becomes a close button; outside edit mode it is
            // removed from the layout.
            if (BookListView.this.getModel().isEditMode()) {
                actionButton.setImageResource(R.drawable.ic_close_white_24dp);
                actionButton.setVisibility(View.VISIBLE);
            }
            else {
                actionButton.setVisibility(View.GONE);
            }

            // In edit mode only the status icon is hidden. Outside edit mode the box is shown for
            // FINISHED and DOWNLOADING and hidden for any other status, including null.
            if (BookListView.this.getModel().isEditMode()) {
                mapStatusIcon.setVisibility(View.GONE);
            }
            else {
                mapStatusIcon.setVisibility(View.VISIBLE);
                final MapOfflineManager.OfflineStatus status = BookListView.this.getModel().getOfflineMap(book);

                if (MapOfflineManager.OfflineStatus.FINISHED == status) {
                    mapStatusBox.setVisibility(View.VISIBLE);
                    mapStatusIcon.setImageResource(R.drawable.label_offline_36dp);
                    // The listener is replaced on every bind, so the toast belongs to the book
                    // bound now and not to an earlier one.
                    mapStatusBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            UiUtil.showToast(R.string.map_offline_book_data_ok);
                        }
                    });
                }
                else if (MapOfflineManager.OfflineStatus.DOWNLOADING == status) {
                    // A map still downloading shows the online label; tapping it shows a snackbar
                    // whose download action opens the offline map screen for the book captured at
                    // this bind.
                    mapStatusBox.setVisibility(View.VISIBLE);
                    mapStatusIcon.setImageResource(R.drawable.label_online_36dp);
                    mapStatusBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final BookListPage page = (BookListPage) BookListView.this.getOwner();

                            if (page == null) {
                                return;
                            }
                            UiUtil.showSnackBar(page,
                                    Message2.ofResId(R.string.map_offline_book_data_not_ok),
                                    Message2.ofResId(R.string.menu_download),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            page.openMapOffline(book);
                                        }
                                    });
                        }
                    });
                }
                else {
                    mapStatusBox.setVisibility(View.GONE);
                }
            }

            // false signals that binding completed without an early stop.
            return false;
        }
    }
}
