/*
 * Runs the book list screen: it supplies the list model and view and wires the toolbar menu. Each
 * load merges pending install requests and a pending read request into the list, and records each
 * normal book's offline-map state. Loads also start the download and install services when there
 * is work for them. A private subscriber listens on the event bus while the page is resumed and
 * reloads or updates rows as download, install and removal events arrive. User actions such as
 * remove, cancel download or format conversion go through dialogs or activities whose results
 * return to callbacks registered under named request codes.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookFlag;
import com.melvario.yomemory.common.book.BookUtils;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.service.BookInstallService;
import com.melvario.yomemory.common.book.service.BookRef;
import com.melvario.yomemory.common.book.service.ServiceEvent;
import com.melvario.yomemory.common.book.storage.BookMatcher;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.chapter.BookPagesViewActivity;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.service.DownloadService;
import com.melvario.yomemory.common.service.DownloadTask;
import com.melvario.yomemory.common.service.ValueHolder;
import com.melvario.yomemory.common.ui.RefreshListPageCtrl;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.Message2;
import org.melvario.model.TypedItem;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ThreadMode2;

/**
 * The book list view Controller
 */
public class BookListPage extends RefreshListPageCtrl {

    /**
     * Kept as one instance so the sticky registration in onResume and the unregister in onDestroy
     * act on the same object.
     */
    @NonNull
    private final BookEventSubscriber subscriber = new BookEventSubscriber();

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always exceed the 1000 ms window.
     */
    private long lastBackPressMillis = 0;

    /**
     * Created lazily by getController; the same instance serves as both the view adapter and the
     * status view provider.
     */
    private BookListController controller = null;

    @Override
    @NonNull
    protected YomController.StateViewFactory getViewAdapter() {
        // Returns the shared controller, so the state views and the tip views come from one
        // object.
        return getController();
    }

    @Override
    @NonNull
    public StatefulModel createModel(final Uri modelUri) {
        // Delegates to createListData, so the model is always a BookPickModel; later code casts
        // getControllerModel() to that type.
        return createListData(modelUri);
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    @Override
    @NonNull
    protected TipViewBuilder getStatusViewProvider() {
        return getController();
    }

    @NonNull
    protected BookListController getController() {
        // Lazy creation gives both getters the same controller instance however many times they
        // are called.
        if (controller == null) {
            controller = new BookListController(this);
        }
        return controller;
    }

    @Override
    @Nullable
    public Toolbar getToolbar() {
        // With no host activity there is nothing to search, so the page reports no toolbar.
        final Activity activity = getHostActivity();
        if (activity == null) {
            return null;
        }

        final Toolbar activityToolbar =
                (Toolbar) activity.findViewById(R.id.activity_toolbar);
        final Toolbar commonToolbar =
                (Toolbar) activity.findViewById(R.id.common_page_toolbar);

        // The activity toolbar wins when present, and the common page toolbar is hidden so the two
        // bars are never shown together; otherwise the common one is returned, possibly null.
        if (activityToolbar != null) {
            if (commonToolbar != null) {
                commonToolbar.setVisibility(View.GONE);
            }
            return activityToolbar;
        }
        return commonToolbar;
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Inflates the no-edit menu variant, but the listener below still handles menu_edit by
        // toggling edit mode.
        toolbar.inflateMenu(R.menu.book_list_menu_no_edit);
        toolbar.setTitle(R.string.ui_book_list);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_add:
                        // The add item only shows a "coming soon" toast through scheduleEvent.
                        scheduleEvent();
                        return true;
                    case R.id.menu_app_info:
                        YomApp.showIntroAnimation(getHostActivity());
                        return true;
                    case R.id.menu_download:
                        openDownloadPage();
                        return true;
                    case R.id.menu_edit:
                        toggleEditMode();
                        return true;
                    default:
                        // Returning false leaves unknown items unconsumed, per the Toolbar
                        // listener contract.
                        return false;
                }
            }
        });
        return true;
    }

    /**
     * Flips the model's edit flag, then notifies the view under the "switchEditMode" label so it
     * can redraw.
     */
    void toggleEditMode() {
        ((BookPickModel) getControllerModel()).setEditMode(!((BookPickModel) getControllerModel()).isEditMode());
        notifyChange("switchEditMode");
    }

    /**
     * create model
     * required by {@link #createModel(Uri)}
     */
    @NonNull
    public BookPickModel createListData(final Uri uri) {
        return new BookPickModel(uri);
    }

    /**
     * create view
     */
    public BookListView createView() {
        return new BookListView(this);
    }

    @Override
    protected boolean handleBackPress() {
        // A press more than 1000 ms after the last hinted press shows the hint and is consumed; a
        // quicker second press goes to the default handling. Example: a press at 5000 shows the
        // hint, and a press at 5600 (600 ms later) exits.
        final long now = System.currentTimeMillis();
        if (now - lastBackPressMillis > 1000) {
            UiUtil.showToast(R.string.common_exit_doublc_click_hint);
            lastBackPressMillis = now;
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers sticky events that were posted while the page was not
        // registered.
        EventBus.getDefault().registerSticky(subscriber);
        // When books outside the normal state exist, the sticky book events are cleared first and
        // the list is reloaded to pick up their current state.
        if (BookUtils.hasNonNormalBooks()) {
            BookUtils.clearStickyBookEvents();
            reloadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only in onDestroy, so events keep arriving while the page is paused.
        EventBus.getDefault().unregister(subscriber);
    }

    @Override
    protected void loadData() {
        // Works on the page model, whose install request, read request and offline-map state the
        // rest of this method reads and updates.
        final BookPickModel model = (BookPickModel) getControllerModel();
        final BookInstallManager installManager = BookInstallManager.getInstance();
        // Refreshes the install manager before its book lists are queried below.
        installManager.refresh(getContext(), true);

        final List<String> installs = new ArrayList<>();
        // Install request files are processed once. Marking them consumed afterwards keeps later
        // reloads from importing the same files again.
        if (!model.isInstallRequestConsumed()) {
            @NonNull final List<Book> downloadBooks =
                    installManager.getBooksByType(BookStatusType.DOWNLOAD);
            for (final String file : model.getInstallRequestFiles()) {
                EncryptedBook importBook;
                try {
                    // A file that fails to import is skipped silently and the remaining files are
                    // still processed.
                    importBook = BookFactory.importBook(file);
                } catch (Exception error) {
                    continue;
                }
                @Nullable final Book downloadBook =
                        BookMatcher.findNewerVersion(downloadBooks, importBook);
                if (downloadBook == null && !installs.contains(file)) {
                    installs.add(file);
                }
            }
            model.markInstallRequestConsumed();
        }

        // Installs the accepted files; installBooks itself skips files that already have an
        // install status.
        if (!installs.isEmpty()) {
            //1 install all ready for install books
            installBooks(installs);
        }
        // A pending read for a real id opens the pages view for that book, then clears the request
        // so the next reload does not open it again.
        if (TypedItem.DEFAULT_ID != model.getReadGid() && model.hasPendingRead()) {
            final Intent intent = new Intent(getActivity(), BookPagesViewActivity.class);
            intent.putExtra("book", model.getReadGid());
            startActivity(intent);
            model.clearReadRequest();
        }
        model.markChanged(-1);
        // A pending download puts the model into the EMPTY state, which the controller renders as
        // the download tip instead of the list.
        if (model.hasPendingDownload()) {
            model.setStatus(Model.LoadState.EMPTY);
        } else {
            model.setStatus(Model.LoadState.NORMAL);
        }

        model.clearOfflineMaps();

        // For each normal book, the offline-map state is gathered from every registered manager.
        // FINISHED from any manager wins at once; otherwise DOWNLOADING is kept if any manager
        // reports it, and null means no manager knows the book.
        final List<Book> normalBooks = model.listBooks(BookStatusType.NORMAL);
        for (final Book book : normalBooks) {
            //3 get online book offline status
            MapOfflineManager.OfflineStatus status = null;
            for (MapOfflineManager manager : OfflineMapRegistry.getAll()) {
                final MapOfflineManager.OfflineStatus s = manager.containsBook(book);
                if (MapOfflineManager.OfflineStatus.FINISHED == s) {
                    status = MapOfflineManager.OfflineStatus.FINISHED;
                    break;
                } else if (MapOfflineManager.OfflineStatus.DOWNLOADING == s) {
                    status = MapOfflineManager.OfflineStatus.DOWNLOADING;
                }
            }
            // Merges with the state already held in the model. A stored FINISHED overrides a found
            // DOWNLOADING; example: managers say DOWNLOADING and the model says FINISHED, so
            // FINISHED is stored. Other stored values leave the found state as it is.
            final MapOfflineManager.OfflineStatus originStatus = model.getOfflineMap(book);
            if (status != null) {
                if (originStatus != null) {
                    switch (originStatus) {
                        case FINISHED:
                            status = MapOfflineManager.OfflineStatus.FINISHED;
                            break;
                        case DOWNLOADING:
                            if (MapOfflineManager.OfflineStatus.FINISHED == status) {
                                status = MapOfflineManager.OfflineStatus.FINISHED;
                            } else {
                                status = MapOfflineManager.OfflineStatus.DOWNLOADING;
                            }
                            break;
                    }
                }
                model.setDownloadProgress(book, status);
            } else if (originStatus == null) {
                model.setDownloadProgress(book, MapOfflineManager.OfflineStatus.UNKNOWN);
            }
        }

        // Notifies the view only after the status and offline states are set, so it draws the
        // merged data.
        notifyChange("loadData");

        // Starts the download service when any book is in the download list, passing the book
        // object type code under "path".
        if (!model.listBooks(BookStatusType.DOWNLOAD).isEmpty()) {
            //5 start downloading
            final Intent intent = new Intent(YomApp.getApp(), DownloadService.class);
            intent.putExtra("path",
                    ObjectType.BOOK.getCode()
            );
            YomApp.getApp().startService(intent);
        }
    }

    @Override
    protected void reloadData() {
        // Uses the calling method's name, from the stack frame one level up, as the label for the
        // asynchronous load.
        loadDataAsync(new Throwable().getStackTrace()[1].getMethodName());
    }

    /**
     * Handle book click status event.
     */
    void handleStatus(final Book book) {
        // Opens the pages view through a callback registered under "BookList.VIEW_BOOK"; the list
        // reloads only when the returned code equals 4344146.
        BookNavigator.openBookPagesView((Fragment) this,
                getActivity(),
                book.getSequence(),
                createRequestCode("BookList." + "VIEW_BOOK",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(
                                    final int requestCode, @Nullable final Intent data) {
                                if (4344146 == requestCode) {
                                    reloadData();
                                }
                            }
                        })
        );
    }

    /**
     * Convert book to specified format.
     */
    void convertFormat(@NonNull final Book book) {
        // Books of format version 4 go straight to the editor without conversion.
        if (4 == book.getFormatVersion()) {
            BookNavigator.openBookEdit(this, getActivity(), book.getSequence());
            return;
        }
        // A version with no matching factory makes the call do nothing.
        final BookType bookType = BookFactory.getFactory(book.getFormatVersion());
        if (bookType == null) {
            return;
        }
        // The encrypted book is loaded before the dialog, so the nested callbacks below all use
        // this one copy.
        final EncryptedBook encryptedBook =
                bookType.getStorage().loadBookFile(book.getSequence());

        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.book_edit_format_convert_title),
                Message2.ofResId(R.string.book_edit_format_convert_msg),
                createRequestCode("BookList." + "BOOK_FORMAT_CONVERT",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(
                                    final int requestCode, @Nullable final Intent data) {
                                if (Activity.RESULT_OK != requestCode) {
                                    return;
                                }
                                // After the dialog callback, a directory picker allowing several
                                // selections asks for the template.
                                final Intent intent =
                                        PickHelper.createFilePickIntent(
                                                getString(R.string.book_edit_select_template),
                                                null,
                                                FilePickModel.AcceptMode.DIRECTORY,
                                                PickModel.SelectionMode.MULTI);
                                startActivityForResult(intent,
                                        createRequestCode("BookList." + "TEMPLATE_PICK_FOR_CONVERT",
                                                new ActivityResultCallback.AsyncResultCallback() {
                                                    @Override
                                                    public void onActivityResult(final int requestCode,
                                                                                 @Nullable final Intent data) {
                                                        @SuppressWarnings("UnusedAssignment") String formatName =
                                                                null;
                                                        final String templates =
                                                                data == null ? null :
                                                                        data.getStringExtra("new_value");
                                                        // The picker allows several templates, returned
                                                        // comma-separated, but only the first is used.
                                                        // Example: "a,b" gives "a". With no result data, the
                                                        // conversion is not started.
                                                        if (templates != null) {
                                                            if (templates.contains(",")) {
                                                                formatName = templates.split(",")[0];
                                                            } else {
                                                                formatName = templates;
                                                            }
                                                        } else {
                                                            return;
                                                        }
                                                        final String newFormat = formatName;
                                                        // Conversion runs on a background thread, so the
                                                        // file work happens off the UI thread.
                                                        UiUtil.runOnThread("BookList." +
                                                                        "updateBookFormat",
                                                                ThreadMode2.ASYNC,
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // A non-null exception from the default factory
                                                                        // means the conversion failed. Failure is logged
                                                                        // under the page name, a toast is shown, and the
                                                                        // editor is not opened.
                                                                        @Nullable final Exception
                                                                                exception =
                                                                                BookFactory.getDefaultFactory()
                                                                                        .createException(encryptedBook
                                                                                                , newFormat);
                                                                        if (exception != null) {
                                                                            LogUtil.error(getPageName(),
                                                                                    getString(R.string.book_edit_format_failed) +
                                                                                            ": " +
                                                                                            exception.getMessage()
                                                                                    ,
                                                                                    exception);
                                                                            UiUtil.showToast(R.string.book_edit_format_failed);
                                                                            return;
                                                                        }
                                                                        // On success the book opens in the editor, and the
                                                                        // list reloads to show the converted book.
                                                                        BookNavigator.openBookEdit
                                                                                (BookListPage
                                                                                        .this,
                                                                                getActivity(),
                                                                                book.getSequence
                                                                                        ());
                                                                        loadDataAsync("updateBookFormat");
                                                                    }
                                                                });
                                                    }
                                                }));
                            }
                        })
        );
    }

    /**
     * Confirm book removal.
     */
    void confirmRemove(@NonNull final Book book) {
        // Removal happens only through the confirmation callback registered under
        // "BookList.REMOVE_BOOK".
        BookNavigator.confirmBookRemoval(book, this, createRequestCode("BookList." +
                "REMOVE_BOOK", new ActivityResultCallback.AsyncResultCallback() {
            @Override
            public void onActivityResult(final int requestCode,
                                         @Nullable final Intent data) {
                if (Activity.RESULT_OK != requestCode) {
                    return;
                }
                removeBook(book);
            }
        }));
    }

    void openDownloadPage() {
        // Builds the download page URI and opens it with ACTION_VIEW. The callback reloads on any
        // result, whatever code comes back.
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("book_download")
                .toUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivityForResult(intent, createRequestCode("BookList." +
                "DOWNLOAD_BOOK", new ActivityResultCallback.AsyncResultCallback() {
            @Override
            public void onActivityResult(final int requestCode,
                                         @Nullable final Intent data) {
                reloadData();
            }
        }));
    }

    /**
     * Confirm book download cancel.
     */
    void confirmCancelDownload(@NonNull final Book book) {
        // The confirmation text includes the book's display title and the display name of its edit
        // version.
        UiUtil.showYesNoDialog(BookListPage.this,
                Message2.ofResId(R.string.book_download_cancel_confirm_title),
                Message2.ofResIdWithArgs(R.string.book_download_cancel_confirm_message,
                        book.getDisplayTitle(getContext()),
                        AddonInfo.displayName(book.getEditVersion())
                ),
                createRequestCode("BookList." + "CANCEL_DOWNLOAD_BOOK",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(
                                    final int requestCode, @Nullable final Intent data) {
                                if (Activity.RESULT_OK != requestCode) {
                                    return;
                                }
                                cancelDownload(book);
                            }
                        })
        );
    }

    private void releaseView() {
        final BookPickModel record = (BookPickModel) getControllerModel();
        // The model becomes EMPTY only when the normal, download and install lists are all empty;
        // any book in one of them keeps it NORMAL.
        if (record.listBooks(BookStatusType.NORMAL).isEmpty()) {
            if (record.listBooks(BookStatusType.DOWNLOAD).isEmpty()) {
                if (record.listBooks(BookStatusType.INSTALL).isEmpty()) {
                    record.setStatus(Model.LoadState.EMPTY);
                    return;
                }
            }
        }
        record.setStatus(Model.LoadState.NORMAL);
    }

    private void cancelDownload(@NonNull final Book book) {
        // When a download record exists, its id is posted on the event bus wrapped in a
        // ValueHolder. A book with no record is still removed below.
        final DownloadItem<Book> downloadItem = DownloadHelper.loadBookDownload(book);
        if (downloadItem != null) {
            final long downloadId = downloadItem.getDownloadId();
            EventBus.getDefault().post(
                    new ValueHolder(downloadId)
            );
        }
        removeBook(book);
    }

    private void removeBook(final Book book) {
        final BookItem item = ((BookPickModel) getControllerModel()).getBookState(book);
        // Deletion and the BookRef post happen only for books tracked as NORMAL or DOWNLOAD.
        // Untracked books and books in other states skip them, but the view state and reload below
        // still run.
        if (item != null
                && (BookStatusType.NORMAL == item.getType()
                || BookStatusType.DOWNLOAD == item.getType())) {
            BookFactory.Store.deleteBook(book);
            // Posting BookRef also reaches this page's own onBookRemove, which triggers one more
            // reload.
            EventBus.getDefault().post(new BookRef(book));
        }
        // The empty or normal state is recomputed from the current lists before the reload runs.
        releaseView();
        reloadData();
    }

    private void scheduleEvent() {
        UiUtil.showToast(R.string.coming_soon);
    }

    private void installBooks(@NonNull final List<String> files) {
        // Only files whose install status is null or UNSET are started, so files already being
        // installed are not started twice. Example: files a (UNSET) and b (INSTALLING) start only
        // a.
        final List<String> startService = new ArrayList<>();
        for (final String file : files) {
            final BookInstallManager.InstallStatus status =
                    BookInstallManager.getInstance().getInstallStatus(file);
            if (status == null || BookInstallManager.InstallStatus.UNSET == status) {
                startService.add(file);
            }
        }
        if (CollectionUtils.isEmpty(startService)) {
            return;
        }
        // The list is copied into an array to call the varargs method startInstallServices.
        final String[] files0 = new String[startService.size()];
        startService.toArray(files0);
        startInstallServices(files0);
    }

    private void startInstallServices(final String... files) {
        if (CollectionUtils.isEmpty(files)) {
            return;
        }
        // Starts one install service request per file, each carrying its path under "path"; a null
        // or empty argument starts nothing.
        for (final String file : files) {
            final Intent intent = new Intent(YomApp.getApp(),
                    BookInstallService.class);
            intent.putExtra("path", file);
            YomApp.getApp().startService(intent);
        }
    }

    void openMapOffline(@NonNull final Book book) {
        final Bundle args = new Bundle();
        // Opens the "map_offline_data" page with the book's sequence in the "book" argument.
        args.putLong("book", book.getSequence());
        FragmentFactory.startPageFromFragment(this,
                "map_offline_data",
                args
        );
    }

    void checkBookUpdate(@NonNull final Book book) {
        // Opens the local book under "BookList.CHECK_BOOK_UPDATE"; as with handleStatus, it
        // reloads only when the returned code is 4344146.
        BookNavigator.openLocalBook(book, this, createRequestCode("BookList." +
                "CHECK_BOOK_UPDATE", new ActivityResultCallback.AsyncResultCallback() {
            @Override
            public void onActivityResult(final int requestCode,
                                         @Nullable final Intent data) {
                if (4344146 == requestCode) {
                    reloadData();
                }
            }
        }));
    }

    @Override
    @NonNull
    public final String getPageName() {
        // Fixed page name; convertFormat also uses it as the log tag.
        return "BookList";
    }

    /**
     * Holds the event bus handlers. Mode ASYNC handlers run off the main thread and only request a
     * reload; mode MAIN handlers touch the model and view directly.
     */
    private class BookEventSubscriber {
        @Subscriber(mode = ThreadMode.ASYNC)
        void onBookDirChange(@NonNull final BookFlag event) {
            reloadData();
        }

        @Subscriber(mode = ThreadMode.ASYNC, tag = "book")
        void onBookDownloadBegin(@NonNull final DownloadTask.BasicTask<Book> event) {
            // Removes the sticky event of this class under the "book" tag, so re-registering on
            // the next resume does not deliver the same download start again.
            EventBus.getDefault().removeStickyEvent(event.getClass(), "book");
            reloadData();
        }

        @SuppressWarnings("RedundantTypeArguments")
        @Subscriber(mode = ThreadMode.ASYNC, tag = "book")
        void onBookDownloadCancel(@NonNull final DownloadTask.SimpleTask event) {
            // Cancel events for items that are not books are ignored, leaving the sticky event in
            // place.
            if (!Book.class.isInstance(event.<Book>getItem().getObject())) {
                return;
            }
            EventBus.getDefault().removeStickyEvent(
                    DownloadTask.SimpleTask.class,
                    "book"
            );
            reloadData();
        }

        @SuppressWarnings("RedundantTypeArguments")
        @Subscriber(mode = ThreadMode.MAIN, tag = "book")
        void onBookDownloadUpdated(@NonNull final DownloadTask.DetailedTask<Book> event) {
            final Class<Book> bookClass = Book.class;
            final DownloadItem<Book> item = event.<Book>getItem();
            final Object value = item.getObject();
            // Ignores download updates whose item is not a Book.
            if (!bookClass.isInstance(value)) {
                return;
            }
            final Book book = (Book) value;

            final BookPickModel model = (BookPickModel) getControllerModel();
            // A cached copy of the book with status 32 stops the update here, so its progress is
            // neither recorded nor shown.
            final Book cache = model.findBook(book.getSequence());
            if (cache != null && 32 == cache.getStatus()) {
                return;
            }

            final DownloadHelper.DownloadStatus status = event.getStatus();
            // Progress is stored in the model before the row is updated, so a later reload keeps
            // it.
            model.setDownloadProgress(book, status);
            // Status code 8 marks the book INSTALLING in the install manager and starts an install
            // service for the downloaded file's local path.
            if (8 == status.getStatus()) {
                BookInstallManager.getInstance().putStatus(
                        book,
                        BookInstallManager.InstallStatus.INSTALLING
                );
                startInstallServices(event.getItem().getLocalPath());
            }
            ((BookListView) getControllerView()).updateBookItem(book, item, status);
        }

        @Subscriber(mode = ThreadMode.MAIN, tag = "BookInstall")
        private void onBookInstallUpdated(final ServiceEvent.ProgressEvent event) {
            // Progress arriving after the page has left its activity is dropped.
            if (null == getHostActivity()) {
                return;
            }
            ((BookListView) getControllerView()).updateItemMessage(event.getProgress());
        }

        @Subscriber(mode = ThreadMode.MAIN, tag = "BookInstall")
        private void onBookInstallResult(final ServiceEvent.InstallResultEvent event) {
            final FragmentActivity activity = getHostActivity();
            if (null == activity) {
                return;
            }
            //noinspection ConstantConditions
            if (null == getControllerView()) {
                return;
            }

            final Book book = event.getBook();
            // A null book still triggers a reload; only the label differs, using "false" instead
            // of the title.
            if (book == null) {
                loadDataAsync("onBookInstallResult: " + false);
            } else {
                loadDataAsync("onBookInstallResult: " + book.getDisplayTitle(activity));
            }
        }

        @Subscriber(mode = ThreadMode.ASYNC, tag = "BookInstall")
        private void onBookInstallFinish(final ServiceEvent.EmptyEvent event) {
            // Outside debugging, the reload waits 60 seconds on this async thread. An interruption
            // ends the wait early and the reload still happens.
            if (!YomApp.flags.debugging) {
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException ignored) {
                }
            }
            loadDataAsync("onBookInstallFinish()");
        }

        @Subscriber(mode = ThreadMode.ASYNC)
        void onBookRemove(@NonNull final BookRef event) {
            // Any removal posted as a BookRef, including this page's own, reloads the list.
            reloadData();
        }

    }

    /**
     * Chooses between the normal list view and an empty-state tip offering a download, based on
     * the model's load state.
     */
    private class BookListController extends YomController.StateViewFactory<BookPickModel> {
        /**
         * Tag that ties the tip button's request code back to the download action in
         * downloadListener.
         */
        private final String downloadRequestTag = "BookList.DOWNLOAD_REQ";

        BookListController(@NonNull final BookListPage page) {
            super(page);
        }

        @Nullable
        @Override
        public View createView(@NonNull final BookPickModel model) {
            // EMPTY shows the download tip. loadData sets EMPTY when a download is pending, and
            // releaseView sets it when every book list is empty.
            if (Model.LoadState.EMPTY == model.getStatus()) {
                return createDownloadTipView();
            }
            return super.createView(model);
        }

        View createDownloadTipView() {
            final Context context = getBuilderContext();
            // Without a context, no tip view is built and null is returned.
            if (null == context) {
                return null;
            }
            // The tip's single button carries the request code registered under
            // downloadRequestTag, which the listener later resolves back to the request.
            final TipAction[] actions = new TipAction[]{
                    new TipAction(
                            Message2.ofResId(R.string.book_list_empty_tip_download),
                            null,
                            null,
                            BookListPage.this.getRequestCode(downloadRequestTag)
                    )
            };
            final DialogOptions options = new DialogOptions.DialogOptionsBuilder()
                    .setTitle(R.string.book_list_empty_tip_title)
                    .setMessage(0)
                    .setStyle(R.drawable.app_empty)
                    .addButtons(actions)
                    .build();
            return inflateTip(context, super.getContainer(), options, downloadListener);
        }

        private TipViewBuilder.OnTipButtonClickListener downloadListener =
                new TipViewBuilder.OnTipButtonClickListener() {
                    @Override
                    public void onTipButtonClick(@NonNull final TipAction action) {
                        // Looks up the request for the pressed button's code. An unknown code is
                        // ignored, and only the download tag opens the download page.
                        final AbstractModel.Request request =
                                BookListPage.this.getRequest(action.getRequestCode());
                        if (request == null) {
                            return;
                        }
                        if (downloadRequestTag.equals(request.name)) {
                            openDownloadPage();
                        }
                    }
                };
    }

}
