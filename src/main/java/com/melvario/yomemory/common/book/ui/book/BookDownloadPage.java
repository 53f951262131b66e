/*
 * Lists the server's downloadable books and tracks each book's download so the user can start,
 * cancel or resume it, then open the book. loadData checks for the system download manager,
 * refreshes install state and calls loadBooks. loadBooks requests the book list: ListCallback
 * stores the result in the ServerBookDataPage model and the book info table, while ErrorCallback
 * marks a network failure. Progress arrives as EventBus events tagged "book", which are received
 * only between onResume and onPause. Each handler updates the model and then refreshes the
 * matching row in BookDownloadView.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;
import com.melvario.yomemory.common.database2.BookInfoStore;
import com.melvario.yomemory.common.database2.BookInfoTable;
import com.melvario.yomemory.common.database2.SystemDbManager;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.service.DownloadService;
import com.melvario.yomemory.common.service.DownloadTask;
import com.melvario.yomemory.common.service.ValueHolder;
import com.melvario.yomemory.common.task.AsyncJob;
import com.melvario.yomemory.common.task.CancellableTask;
import com.melvario.yomemory.common.task.NetworkConfig;
import com.melvario.yomemory.common.b.cache.PagedResult;
import com.melvario.yomemory.common.b.cache.ServerResponse;
import com.melvario.yomemory.common.ui.RefreshListPageCtrl;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.app.Notice;
import org.melvario.cache.FileUtils;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.CacheMode;
import org.melvario.net.UrlParams;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.TipAction;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public class BookDownloadPage extends RefreshListPageCtrl {
    /**
     * Combined with a callback by createRequestCode, so the result of the cancel dialog is routed
     * back to this page's cancel logic.
     */
    private final String cancelAction = getName() + ".CANCEL_DOWNLOAD_BOOK_REQ";

    /**
     * Every getControllerModel() cast in this class depends on the model being the
     * ServerBookDataPage built here.
     */
    @Override
    @NonNull
    public StatefulModel createModel(final Uri args) {
        return createListModel(args);
    }

    @NonNull
    public ServerBookDataPage createListModel(final Uri args) {
        return new ServerBookDataPage(args);
    }

    @Override
    public BookDownloadView createMvcView() {
        return new BookDownloadView(this);
    }

    /**
     * This can be null, and loadData checks it before loading.
     */
    private final DownloadManager downloadManager =
            (DownloadManager) YomApp.getApp().getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Clears menu items that may remain from an earlier page, so the toolbar shows only this
     * page's title.
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.getMenu().clear();

        toolbar.setTitle(R.string.ui_book_download);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so download events posted
        // while the page is paused never reach the subscribers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * With no download manager the page fails locally and sends no request; otherwise install
     * state is refreshed before the first, session-cached load.
     */
    @Override
    protected void loadData() {
        if (downloadManager == null) {
            ServerBookDataPage model = (ServerBookDataPage) getControllerModel();
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            return;
        }
        // refresh install status.
        BookInstallManager.getInstance().refresh(getContext(), false);
        loadBooks(true);
    }

    @Override
    protected void reloadData() {
        // Unlike loadData, this skips the download manager check and install refresh, and it
        // bypasses the cache.
        loadBooks(false);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "BookDownload";
    }

    /**
     * The request key is the page name plus the params string, so repeated loads share one key;
     * SESSION lets the first load reuse a cached response, while NONE forces a fresh request on
     * reload.
     */
    private void loadBooks(final boolean isFirstTime) {
        final ServerBookDataPage page = (ServerBookDataPage) getControllerModel();

        // get book list
        final UrlParams params = new UrlParams();
        params.setPath("book/_booklist");
        final ListCallback listCallback = new ListCallback();
        final ErrorCallback errorCallback = new ErrorCallback();

        NetworkConfig.createConnector().load(getName() + "." + params.toString(), params, listCallback,
                errorCallback, isFirstTime ? CacheMode.SESSION : CacheMode.NONE);

        // check download status.
        final List<Book> downloadBooks = page.listBooks(BookStatusType.DOWNLOAD);

        // The download service is started only when the model holds at least one book in DOWNLOAD
        // state; the "path" extra carries the book object type code.
        if (!downloadBooks.isEmpty()) {
            final Intent intent = new Intent(YomApp.getApp(), DownloadService.class);
            intent.putExtra("path", ObjectType.BOOK.getCode());
            YomApp.getApp().startService(intent);
        }
    }

    /**
     * Starts a download for the server item that matches the book; only when startDownload reports
     * success does it mark the model changed and show the row as pending.
     */
    void handleStatus(@NonNull final Book book) {
        final ServerBookDataPage page = (ServerBookDataPage) getControllerModel();

        final BookItem bookItem = page.getServerBook(book);

        // Loaded before the download starts, so it reflects the record that existed before this
        // request.
        final DownloadItem<Book> bookDownload = DownloadHelper.loadBookDownload(book);

        // start download
        if (BookDownloadHelper.startDownload(getActivity(), bookItem)) {

            final DownloadHelper.DownloadStatus status = DownloadHelper.DownloadStatus
                    .createPending();

            page.markChanged(1);

            final BookDownloadView view = (BookDownloadView) getControllerView();
            view.refreshItem(bookDownload, book, status);
        }
    }

    /**
     * Asks for confirmation, naming the book's title and edit version; the cancel steps run when
     * the dialog result reaches the callback.
     */
    void confirmCancelDownload(@NonNull final Book book) {
        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.book_download_cancel_confirm_title),
                Message2.ofResIdWithArgs(R.string.book_download_cancel_confirm_message,
                        book.getDisplayTitle(getContext()),
                        AddonInfo.displayName(book.getEditVersion())),
                createRequestCode(cancelAction, new ActivityResultCallback.MainThreadResultCallback() {
                    @Override
                    public void onActivityResult(final int requestCode, @Nullable final Intent data) {
                        cancelDownload(book);
                    }

                    private void cancelDownload(@NonNull final Book book) {
                        final DownloadItem<Book> bookDownload = DownloadHelper
                                .loadBookDownload(book);
                        final BookDownloadView view = (BookDownloadView) BookDownloadPage.this.getControllerView();
                        // The row is cleared with a null status before the record check, so even a
                        // book that has no download record is redrawn as not downloading.
                        view.refreshItem(bookDownload, book, null);

                        final ServerBookDataPage page = (ServerBookDataPage) BookDownloadPage.this.getControllerModel();

                        if (bookDownload == null) return;
                        // delete download file
                        FileUtils.deleteSafely(new File(DownloadHelper.getDownloadPath(book)));

                        page.updateBook(book);

                        long id = bookDownload.getDownloadId();
                        final ValueHolder event = new ValueHolder(id);
                        EventBus.getDefault().post(event);

                        BookDownloadPage.this.loadDataAsync("doCancelDownloadBook()");
                    }
                }));
    }

    /**
     * Does nothing when the book has no stored download record.
     */
    void resumeDownload(@NonNull final Book book) {
        final DownloadItem<Book> bookDownload = DownloadHelper.loadBookDownload(book);

        if (bookDownload == null) {
            return;
        }

        checkDownloadStatus(bookDownload);
    }

    /**
     * Compares the finished download with the book's current state. For an INSTALL item it stops
     * once an install state is set. For a NORMAL item it stops when the installed serial number is
     * at least the downloaded one; for example, installed 5 and downloaded 4 returns here.
     */
    private void checkDownloadStatus(@NonNull final DownloadItem<Book> bookDownload) {
        final ServerBookDataPage page = (ServerBookDataPage) getControllerModel();
        final Book book = bookDownload.getObject();

        final com.melvario.yomemory.common.book.ui.book.BookItem bookItem = page.getBookState(book);
        if (bookItem != null) {
            if (BookStatusType.INSTALL == bookItem.getType()) {
                if (BookInstallManager.InstallStatus.UNSET != (
                        (com.melvario.yomemory.common.book.ui.book.BookItem.InstallItem) bookItem).getInstallState()) {
                    // install status already set, so just skip here.
                    return;
                }
            } else if (BookStatusType.NORMAL == bookItem.getType()) {
                if (bookItem.book.getEditVersion().getSerialNumber()
                        >= book.getEditVersion().getSerialNumber()) {
                    // the installed version is not older than the downloaded one.
                    return;
                }
            }
        }
    }

    /**
     * http service callback for list.
     */
    private class ListCallback extends AsyncJob<BookListResult, List<BookItem>> {

        @Override
        public Class<BookListResult> getResultClass() {
            return BookListResult.class;
        }

        /**
         * A non-null response is treated as a server error: each redirect notice becomes a tip
         * action on the failure view. A null response falls through to handleEmpty. Both paths
         * return true.
         */
        @Override
        public boolean isDataValid(@Nullable final ServerResponse result) {

            if (result != null) {
                ServerBookDataPage dataPage = (ServerBookDataPage) BookDownloadPage.this.getControllerModel();

                final Notice[] redirects = result.getRedirect();

                final Message2 title = Message2.ofResId(R.string.tip_ServerError_title);

                final Message2 message = Message2.of(result.getErrorMessage());

                final List<TipAction> tips = new ArrayList<>();

                if (redirects != null) {
                    for (final Notice r : redirects) tips.add(new TipAction(r));
                }

                dataPage.updateWithRedirects(Model.LoadState.LOAD_FAILED_NET, title,
                        message, DrawableDescriptor.EMPTY, tips);
                BookDownloadPage.this.notifyChange("onResponseFailed");
                return true;
            }
            return handleEmpty();
        }

        @Override
        public boolean handleEmpty() {
            final ServerBookDataPage page = (ServerBookDataPage) BookDownloadPage.this.getControllerModel();

            page.setStatus(Model.LoadState.LOAD_FAILED_NET);
            BookDownloadPage.this.notifyChange("onProcessFailed");

            return true;
        }

        @Nullable
        @Override
        public List<BookItem> parse(@NonNull final BookListResult data) {
            return data.getData();
        }

        /**
         * Each server book replaces any stored row with the same sequence by a delete followed by
         * an insert, so only one row per sequence remains; if the list holds duplicate sequences,
         * the last one is kept.
         */
        @Override
        public boolean isResultValid(@NonNull final List<BookItem> data) {
            final ServerBookDataPage page = (ServerBookDataPage) BookDownloadPage.this.getControllerModel();

            // register server book list
            page.loadServerBooks(BookDownloadPage.this.getActivity(), data);

            final BookInfoStore bookInfoStore = SystemDbManager.getInstance().getTable(
                    BookInfoStore.class);
            for (final BookItem serverBook : data) {
                final Book book = serverBook.getBook();
                if (bookInfoStore.getExists().hasRowWith(BookInfoTable.objGid, book.getSequence())) {
                    bookInfoStore.delete(book.getSequence());
                }
                // insert new book
                bookInfoStore.insert(book);
            }

            // An empty list shows the EMPTY state rather than a failure.
            if (data.isEmpty()) page.setStatus(Model.LoadState.EMPTY);
            else page.setStatus(Model.LoadState.NORMAL);

            BookDownloadPage.this.notifyChange("onProcessSuccess");

            return true;
        }
    }

    /**
     * http service callback for request errors.
     */
    private class ErrorCallback extends CancellableTask {

        @NonNull
        @Override
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }

        @Override
        public void onComplete(@NonNull final UrlParams params, final Object error) {

            if (isCancelled()) return;

            final ServerBookDataPage page = (ServerBookDataPage) BookDownloadPage.this.getControllerModel();

            page.setStatus(Model.LoadState.LOAD_FAILED_NET);
            BookDownloadPage.this.notifyChange("onErrorResponse");
        }

        @Override
        public void onProgress(final int progress, final int total) {

        }
    }

    /**
     * a list of server items.
     */
    private static class BookListResult extends PagedResult<BookItem>
            implements Serializable {

        /**
         * Constructor.
         */
        public BookListResult() {
            super(new BookItem[0]);
        }
    }

    /**
     * Only items whose object is a Book are handled. Progress is stored in the model first, so the
     * row refresh at the end uses the updated status; a successful status also runs
     * checkDownloadStatus.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "book")
    void onBookDownloadUpdated(@NonNull final DownloadTask.DetailedTask bookDownload) {
        final Object item = bookDownload.getItem().getObject();
        if (!Book.class.isInstance(item)) return;
        final Book book = (Book) item;

        final DownloadHelper.DownloadStatus status = bookDownload.getStatus();

        final ServerBookDataPage page = (ServerBookDataPage) getControllerModel();
        page.setDownloadProgress(book, status);

        if (DownloadManager.STATUS_SUCCESSFUL == status.getStatus()) {
            checkDownloadStatus(bookDownload.getItem());
        }

        final BookDownloadView view = (BookDownloadView) getControllerView();
        view.refreshItem(bookDownload.getItem(), book, status);
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "book")
    void onBookDownloadFinished(@NonNull final DownloadTask.EmptyTask bookDownload) {
        final Object item = bookDownload.getItem().getObject();
        // Events for items that are not Books are ignored.
        if (!Book.class.isInstance(item)) return;
        final Book book = (Book) item;
    }

    /**
     * open the book.
     *
     * @param book book to open
     */
    void openBook(@NonNull final Book book) {
        BookNavigator.openBookPages(this, getActivity(), book.getSequence());
        jumpToExternalApp();
    }
}
