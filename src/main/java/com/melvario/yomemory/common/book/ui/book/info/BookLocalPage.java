/*
 * Shows a book stored on the device and lets the user check the server for a newer edition.
 * loadData fills the model from BookFactory.Store when needed. initViews sets the toolbar title
 * and, for a book whose sequence is above 1, an update menu item. An update check can start from
 * that item or from onResume when the page was opened with CHECK_UPDATE. It shows a progress
 * dialog and runs a remote load on a background thread, reporting through UpdateCheckCallback and
 * UpdateProgressCallback. A result leads either to an "already newest" notice or to a three-way
 * confirm: download, open the remote page, or cancel.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.b.cache.ServerResponse;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.HasBookId;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;

import org.simple.eventbus.EventBus;
import org.melvario.model.Message2;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlParams;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.ui.dialog.ProgressDialogFragment;
import org.melvario.ui.dialog.YesNoCancelDialog;
import org.melvario.util.Progress;
import org.melvario.util.ThreadMode2;

public class BookLocalPage extends BookInfoPage<Book, BookLocalInfo, BookLocalView> implements HasBookId {

    @NonNull
    @Override
    public String getPageName() {
        return "BookLocal";
    }

    /**
     * One tag ties together the progress dialog owner, the background thread, the load, its
     * cancellation and the Progress events, so cancelLoad(ownerTag) reaches the running check.
     */
    private final String ownerTag = "BookLocal.checkUpdate";

    @NonNull
    @Override
    public BookLocalInfo createModel(Uri uri) {
        return createController(uri);
    }

    @Override
    public BookLocalView createMvcView() {
        return createView();
    }

    @Override
    public long getBookId() {
        // The id comes from the controller model, so it is the id parsed from the Uri or the
        // sequence of the Book the model was built with.
        return getControllerModel().getBookId();
    }

    public BookLocalView createView() {
        return new BookLocalView(this);
    }

    @NonNull
    public BookLocalInfo createController(Uri uri) {
        return new BookLocalInfo(uri);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // The toolbar is built from the model here, and BookLocalView.onModelEvent calls initViews
        // again after each change.
        initViews();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        BookLocalInfo model = getControllerModel();
        // isFirstShow limits the automatic check to the first show of the page. Clearing
        // checkUpdate before the check keeps a later resume from starting another one.
        if (model.isFirstShow() && model.checkUpdate) {
            model.checkUpdate = false;
            releaseView();
        }
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }

        // The menu is cleared first so that repeated initViews calls don't stack duplicate items.
        toolbar.getMenu().clear();
        BookLocalInfo model = getControllerModel();
        // The getBook calls below need a loaded book, so any status other than NORMAL stops at a
        // generic title.
        if (LoadState.NORMAL != model.getStatus()) {
            toolbar.setTitle(R.string.ui_book_local_info);
            return;
        }
        toolbar.setTitle(model.getBook().getTitle());
        // Only a book whose sequence is greater than 1 gets the update menu. For example, sequence
        // 1 shows the title with no menu.
        if (model.getBook().getSequence() > 1) {
            toolbar.inflateMenu(R.menu.book_local_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every item click is reported as handled, but only menu_update starts a
                    // check.
                    if (item.getItemId() == R.id.menu_update) {
                        releaseView();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void loadData() {
        BookLocalInfo model = getControllerModel();
        // Local storage is read only when no info is held yet, as when the page was built from a
        // Uri. A model made from a Book skips the lookup.
        if (model.isBookInfoMissing()) {
            try {
                Book book = BookFactory.Store.findBook(model.getBookId(), true);
                model.accept(book);
                model.setStatus(LoadState.NORMAL);
            } catch (Exception e) {
                // Any failure in the lookup leaves bookInfo unset and marks LOAD_FAILED_LOCAL, so
                // initViews falls back to the generic title.
                model.setStatus(LoadState.LOAD_FAILED_LOCAL);
            }
        } else {
            model.setStatus(LoadState.NORMAL);
        }
        // The change is sent in every branch, so the view redraws after both success and failure.
        notifyChange("loadData");
    }

    @Override
    protected BookInfoLoader createLoader() {
        return new UpdateCheckCallback();
    }

    @Override
    protected BookInfoLoadListener getListener() {
        return new UpdateProgressCallback();
    }

    private ProgressDialogFragment progressDialog;

    // shows a cancelable progress dialog and checks the server for a newer version of the book
    private void releaseView() {
        // A non-null dialog means a check is already running, so a second request, such as another
        // menu tap, is ignored. The field is cleared again on cancel or in scheduleEvent.
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("owner", ownerTag);
        args.putString("title", getString(R.string.book_check_update_title));
        args.putBoolean("cancelable", true);
        progressDialog.setArguments(args);
        // The dialog's result comes back through a callback registered under the page name plus
        // ".checkUpdate".
        progressDialog.setTargetFragment(this, createRequestCode(getPageName() + ".checkUpdate",
                new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // The load is cancelled and the dialog is dropped, so a later check can
                        // open a new one.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            cancelLoad(ownerTag);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }
                }));
        // The dialog is shown before the load thread starts, so onProgress already has a dialog to
        // update.
        progressDialog.show(getFragmentManager(), getPageName() + ".checkUpdate");

        // The remote load runs off the main thread under ownerTag, the same tag that cancelLoad
        // uses when the dialog is cancelled.
        UiUtil.runOnThread(ownerTag, ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                loadData(ownerTag, true, UpdatePolicy.UPDATE);
            }
        });
    }

    /**
     * Dismisses and forgets the progress dialog. Every outcome path in UpdateCheckCallback and
     * UpdateProgressCallback calls it before checking for cancellation, so the dialog closes
     * whether or not the user cancelled.
     */
    private void scheduleEvent() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Handles the server's answer to the update check. isDataValid ignores its response, null or
     * not, and goes to handleEmpty, which ends in the request-failed toast unless the load was
     * cancelled. A parsed BookItem goes on to showUpdateConfirm.
     */
    private class UpdateCheckCallback extends BookInfoLoader {
        @Override
        public boolean isDataValid(@Nullable ServerResponse response) {
            return handleEmpty();
        }

        @Override
        public boolean isResultValid(@NonNull BookItem bookInfo) {
            scheduleEvent();
            // After a cancel, no further UI is shown.
            if (isCancelled())
                return true;
            showUpdateConfirm(bookInfo);
            return true;
        }

        @Override
        public boolean handleEmpty() {
            scheduleEvent();
            if (isCancelled())
                return true;
            UiUtil.showToast(R.string.book_remote_request_failed);
            return true;
        }
    }

    /**
     * Runs on the main thread, as getThreadMode returns MAIN, so it can update the dialog
     * directly.
     */
    private class UpdateProgressCallback extends BookInfoLoadListener {
        @Override
        public void onProgress(int percent, int seq) {
            if (progressDialog != null) {
                try {
                    String msg = getString(R.string.book_check_update_progress, seq);
                    // seq - 1 is passed as the third Progress value. For example, seq 3 at 40
                    // percent gives Progress(ownerTag, 40, 2, msg).
                    Progress<Object> progress = new Progress<>(ownerTag, percent, seq - 1, msg);
                    // The same Progress is posted as a sticky EventBus event under
                    // "SINGLE_PROGRESS" and also handed to the dialog. Any exception while
                    // formatting or posting skips just this step.
                    EventBus.getDefault().postSticky(progress, "SINGLE_PROGRESS");
                    progressDialog.onProgressUpdated(progress);
                } catch (Exception ignored) {
                }
            }
        }

        @NonNull
        @Override
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.MAIN;
        }

        @Override
        public void onComplete(@NonNull UrlParams urlStr, Object tag) {
            scheduleEvent();
            if (isCancelled())
                return;
            UiUtil.showToast(R.string.book_remote_request_failed);
        }
    }

    /**
     * Compares the edit-version serial numbers of the local and server books. With no host
     * activity nothing is shown.
     */
    private void showUpdateConfirm(final BookItem serverBookInfo) {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // the local copy is already the newest version
        if (getControllerModel().getBook().getEditVersion().getSerialNumber() >=
                serverBookInfo.getBook().getEditVersion().getSerialNumber()) {
            // For example, a local serial of 5 against a server serial of 5 ends in this notice
            // and nothing else.
            UiUtil.showYesNoDialog(this, activity,
                    Message2.ofResId(R.string.book_update_confirm_title),
                    Message2.ofResId(R.string.book_check_update_is_newest));
            return;
        }

        // The three buttons map to the result codes handled below: Yes, No (labelled "more") and
        // Cancel.
        DialogFragment dlg = new YesNoCancelDialog();
        Bundle args = new Bundle();
        args.putString("title", activity.getString(R.string.book_update_confirm_title));
        args.putString("message", activity.getString(R.string.book_update_confirm_msg));
        args.putString("YES_TEXT", activity.getString(R.string.book_update));
        args.putString("NO_TEXT", activity.getString(R.string.book_update_confirm_more));
        args.putString("CANCEL_TEXT", activity.getString(R.string.cancel));
        dlg.setArguments(args);

        dlg.setTargetFragment(this, createRequestCode(getPageName() + "showDownloadBook",
                new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // RESULT_OK downloads the server copy. RESULT_FIRST_USER (the dialog's No)
                        // opens it in BookRemotePage with the UPDATE policy. Any other code does
                        // nothing.
                        if (Activity.RESULT_OK == resultCode) {
                            onBookSelected(serverBookInfo);

                        } else if (Activity.RESULT_FIRST_USER == resultCode) {

                            BookRemotePage page = new BookRemotePage();
                            BookInfoArgs args = new BookInfoArgs(false, serverBookInfo, UpdatePolicy.UPDATE);
                            FragmentFactory.startPage(BookLocalPage.this, activity, page, args,
                                    createRequestCode(getPageName() + ".showUpdateBook",
                                            new ActivityResultCallback.AsyncResultCallback() {
                                                @Override
                                                public void onActivityResult(int resultCode, @Nullable Intent data) {
                                                    // Only result code 4344146 from the remote page is
                                                    // acted on. It is passed up to the host activity
                                                    // through setResult before jumpToExternalApp runs.
                                                    if (4344146 == resultCode) {
                                                        getActivity().setResult(4344146);
                                                        jumpToExternalApp();
                                                    }
                                                }
                                            }));
                        }
                    }
                }));
        dlg.show(getFragmentManager(), "confirmDownloadBookDialog");
    }

}
