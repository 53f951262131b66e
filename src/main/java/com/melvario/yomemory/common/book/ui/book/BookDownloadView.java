/*
 * Shows a refreshable list of server books, one row per entry of the model's server book list,
 * each with a cover, title, an author/version description, a status label and an action button.
 * The rows' status label and action button are set up by BookActionBinder. When a row is bound it
 * reads the book's download task and progress from the model. A model change event with attribute
 * 1 reloads only the cover of the row holding the changed book, and other events go to the
 * superclass. refreshItem lets the owner push a new download status into a visible row, and button
 * clicks are routed back to the owning BookDownloadPage.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.ObservingListAdapter;
import com.melvario.yomemory.common.ui.RefreshListFragmentView;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class BookDownloadView
        extends RefreshListFragmentView<Book, ServerBookDataPage> {

    protected BookDownloadView(@NonNull BookDownloadPage page) {
        super(page);
    }

    /**
     * Each call builds a new adapter through newAdapter, so the object returned here is a separate
     * instance from the one createController returns.
     */
    @Override protected ItemAdapter createAdapter() {
        return newAdapter();
    }

    @Override protected ObservingListAdapter createController() {
        return newAdapter();
    }

    /**
     * Both createAdapter and createController go through this method, so a subclass can swap the
     * adapter for both by overriding it.
     */
    protected BookDownloadAdapter newAdapter() {
        return new BookDownloadAdapter(this);
    }

    @NonNull @Override
    protected RecyclerView.LayoutManager createLayoutManager(@NonNull Activity context) {
        return new LinearLayoutManager(context);
    }

    @Nullable @Override
    protected List<RecyclerView.ItemDecoration> createItemDecorations(@NonNull Activity context) {
        final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();
        decorations.add(new OrientedDividerDecoration(context, 1));
        return decorations;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Only ChangeEvent instances reach the switch; null events and every other event type are
        // passed straight to the superclass.
        if (event != null && Model.ChangeEvent.class.isInstance(event)) {
            final Model.ChangeEvent changeEvent = (Model.ChangeEvent) event;
            switch (changeEvent.getAttribute()) {
                // For attribute 1 the event's new value is cast to Book and only that row's cover
                // is reloaded. If the book is not in the list, nothing is updated, and in that
                // case the event is also not forwarded to the superclass.
                case 1:
                    final int position = indexOf((Book) changeEvent.getNewValue());
                    if (position < 0) {
                        break;
                    }
                    // findViewHolderForAdapterPosition returns null when no view holder is
                    // currently attached at that position. An off-screen row is therefore skipped
                    // here and loads its cover later, when it is bound.
                    final RecyclerView.ViewHolder vh = getRecyclerView().findViewHolderForAdapterPosition(position);
                    if (vh == null) {
                        break;
                    }
                    ((BookDownloadItemHolder) vh).loadCover();
                    break;
                default:
                    super.onModelEvent(event);
            }
        } else {
            super.onModelEvent(event);
        }
    }

    private class BookDownloadAdapter
            extends ObservingListAdapter<Book, ServerBookDataPage, BookDownloadView> {

        BookDownloadAdapter(@NonNull BookDownloadView view) {
            super(view);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<Book>> loadItems(@NonNull BookDownloadView view) {
            final List<MultiTypeAdapter.ViewTypeItem<Book>> items = new ArrayList<>();

            // Items are added in the model's order, one per BookItem and each wrapping its book.
            // An empty server book list gives an empty adapter.
            for (final BookItem i : view.getModel().getServerBooks()) {
                items.add(new MultiTypeAdapter.ViewTypeItem<>(BookDownloadItemHolder.class, i.book));
            }

            return items;
        }

        @Override protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class viewClass,
                @NonNull BookDownloadView view, @NonNull ViewGroup viewGroup, @NonNull ViewGroup.LayoutParams layoutParams) {
            // viewClass is ignored because loadItems only ever uses BookDownloadItemHolder as the
            // view type.
            return new BookDownloadItemHolder(this, viewGroup);
        }
    }

    private class BookDownloadItemHolder
            extends ItemAdapter.ItemViewHolder<Book, BookDownloadAdapter> {

        private SimpleDraweeView cover;
        private TextView nameText;
        private TextView descText;

        private TextView statusText;
        private TextView actionButton;
        /**
         * Both wrappers are created once per holder and reused across every rebind and status
         * update of that row.
         */
        private BookActionBinder.ProgressView.TextProgressView statusHolder;
        private BookDownloadActionListener actionHolder;

        BookDownloadItemHolder(final BookDownloadAdapter bookDownloadAdapter, @NonNull ViewGroup parent) {
            super(bookDownloadAdapter, parent, R.layout.book_download_bookitem);
            final View v = this.itemView;
            this.cover = (SimpleDraweeView) v.findViewById(R.id.book_download_item_front_cover);
            this.nameText = (TextView) v.findViewById(R.id.book_download_item_book_name);
            this.descText = (TextView) v.findViewById(R.id.book_download_item_book_desc);
            this.statusText = (TextView) v.findViewById(R.id.book_download_item_book_status);
            this.actionButton = (TextView) v.findViewById(R.id.book_download_item_book_btn);
            this.statusHolder = new BookActionBinder.ProgressView.TextProgressView(statusText);
            this.actionHolder = new BookDownloadActionListener(actionButton);
        }

        @Override
        protected boolean bindItemWithController(@NonNull Book book, @NonNull LayoutInflater inflater, @NonNull ModelHost parent,
                @NonNull ModelView partView) {
            final ServerBookDataPage dataPage = BookDownloadView.this.getModel();
            loadCover();
            nameText.setText(book.getDisplayTitle(itemView.getContext()));
            // If the edit version has an empty name, its code is shown instead. For example, with
            // name "" and code "3" the version part of the description reads "3".
            String version = book.getEditVersion().getName();
            if (ObjectUtils.isEmpty(version)) {
                version = book.getEditVersion().getCode();
            }
            String description = book.getEditVersion().getDescription();
            // If the edit version has no description of its own, the book's general description is
            // used.
            if (ObjectUtils.isEmpty(description)) {
                description = book.getDescription();
            }
            // Produces three lines: the author label and name, the version label and version, then
            // the description text.
            description = String.format("%1$s: %2$s\n%3$s: %4$s\n%5$s",
                    itemView.getContext().getString(R.string.book_attribute_author), book.getAuthorInfo().getName(),
                    itemView.getContext().getString(R.string.book_attribute_version), version,
                    description);
            descText.setText(description);
            // The initial status and action state come from the model's current task and progress
            // for this book. Later changes arrive through updateStatus.
            BookActionBinder.bindBook(book, dataPage.getDownloadTask(book), dataPage.getDownloadProgress(book),
                    statusHolder, actionHolder);
            return false;
        }

        /**
         * Reads the book from getCurrentItem, so it does nothing for a holder that has no item
         * yet. It is called both from binding and from model change events.
         */
        private void loadCover() {
            final ServerBookDataPage dataPage = BookDownloadView.this.getModel();
            final Book currentItem = getCurrentItem();
            if (currentItem == null) {
                return;
            }
            DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> downloadItem = dataPage.fetchFrontCover(currentItem, itemView.getContext());
            // When the model has no cover download for the book, the placeholder drawable is shown
            // instead of a cover.
            if (downloadItem == null) {
                cover.setImageResource(R.drawable.app_empty);
                return;
            }
            // The download's server file URL is the remote cover URI. It is also the key for the
            // local thumbnail path.
            final String externalFileUri = downloadItem.getServerFile().getUrl();
            // The thumbnail path is derived from the URL, the download id and the thumbnail size,
            // so changing any one of them points to a different local file.
            String targetFilePath = AppPaths.getThumbnailPath(externalFileUri, downloadItem.getDownloadId(), ThumbnailUtil.thumbnailSize);
            final File targetFile = new File(targetFilePath);
            // prefer the locally stored thumbnail, fall back to the remote uri
            if (targetFile.exists()) {
                cover.setImageURI(Uri.fromFile(targetFile));
            } else {
                cover.setImageURI(Uri.parse(externalFileUri));
            }
        }

        /**
         * Applies the task and status passed in by the caller instead of querying the model again.
         * It is ignored if the holder is not bound to a book.
         */
        private void updateStatus(@Nullable DownloadItem<Book> task, @Nullable DownloadHelper.DownloadStatus status) {
            final Book book = getCurrentItem();
            if (book == null) {
                return;
            }
            BookActionBinder.bindBook(book, task, status, statusHolder, actionHolder);
        }
    }

    private class BookDownloadActionListener
            extends BookActionBinder.BookActionView.TextActionView {
        protected BookDownloadActionListener(@NonNull TextView actionView) {
            super(actionView);
        }

        /**
         * Returns true without acting when the page is null or has no host activity, and returns
         * false after dispatching an action.
         */
        @Override public boolean handleClick(@NonNull View view, @NonNull BookActionBinder.ActionType action, @NonNull Book book) {
            final BookDownloadPage page = (BookDownloadPage) BookDownloadView.this.getOwner();
            if (page == null) {
                return true;
            }
            if (page.getHostActivity() == null) {
                return true;
            }
            switch (action) {
                case READ:
                    page.openBook(book);
                    break;
                case INSTALL:
                    page.resumeDownload(book);
                    break;
                // UPDATE and DOWNLOAD share one handler, so the page must tell the two cases apart
                // from the book itself.
                case UPDATE:
                case DOWNLOAD:
                    page.handleStatus(book);
                    break;
                // Cancelling does not stop the download directly; it goes to the page's
                // confirmation step first.
                case UPDATE_CANCEL:
                case DOWNLOAD_CANCEL:
                    page.confirmCancelDownload(book);
                    break;
            }
            return false;
        }
    }

    /**
     * Looks up the row the same way as the attribute-1 branch of onModelEvent. Books missing from
     * the list, or with no attached holder, are skipped, and such a row shows the model's current
     * task and progress the next time it is bound.
     */
    void refreshItem(@Nullable DownloadItem<Book> task, @NonNull Book book, @Nullable DownloadHelper.DownloadStatus status) {
        final int position = indexOf(book);
        if (position < 0) {
            return;
        }
        final RecyclerView.ViewHolder vh = getRecyclerView().findViewHolderForAdapterPosition(position);
        if (vh == null) {
            return;
        }
        ((BookDownloadItemHolder) vh).updateStatus(task, status);
    }
}
