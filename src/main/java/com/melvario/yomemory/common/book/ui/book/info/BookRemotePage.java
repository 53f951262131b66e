/*
 * Shows a book's info fetched from the server, with a download action. The model is a BookInfoArgs
 * built from a Uri or passed in with the book already set. loadData either starts a remote load
 * or, when the book is present, marks the state loaded. ResponseCallback stores a loaded BookItem
 * or records a network failure, turning any server redirects into tip actions. ErrorCallback
 * records failures reported by the listener. Each outcome sets a status and calls notifyChange.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.b.cache.ServerResponse;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;

import org.melvario.app.Notice;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlParams;
import org.melvario.ui.TipAction;
import org.melvario.util.ThreadMode2;

import java.util.ArrayList;
import java.util.List;

public class BookRemotePage extends BookInfoPage<BookItem, BookInfoArgs, BookInfoPager> {

    @NonNull
    @Override
    public String getPageName() {
        return "BookRemote";
    }

    @Override
    @NonNull
    public BookInfoArgs createModel(Uri uri) {
        return createController(uri);
    }

    @Override
    public BookInfoPager createMvcView() {
        return createView();
    }

    @NonNull
    public BookInfoArgs createController(Uri uri) {
        return new BookInfoArgs(uri);
    }

    public BookInfoPager createView() {
        return new BookInfoPager(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // The listener is set once here, while initViews rebuilds the menu on each change. Items
        // other than menu_download return false, so the toolbar treats them as not handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() != R.id.menu_download)
                    return false;
                // The download item exists only after initViews sees status NORMAL, so book info
                // is present when it is tapped.
                onBookSelected(getControllerModel().getBookInfo());
                return true;
            }
        });
        initViews();
        return true;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.getMenu().clear();
        BookInfoArgs model = getControllerModel();
        // Any status other than NORMAL means no book to title the toolbar with and no download
        // menu.
        if (LoadState.NORMAL != model.getStatus()) {
            toolbar.setTitle(R.string.ui_book_remote_info);
            return;
        }
        toolbar.setTitle(model.getBook().getTitle());
        toolbar.inflateMenu(R.menu.book_remote_menu);
    }

    @Override
    protected BookInfoLoader createLoader() {
        return new ResponseCallback();
    }

    @Override
    protected BookInfoLoadListener getListener() {
        return new ErrorCallback();
    }

    @Override
    protected void loadData() {
        BookInfoArgs model = getControllerModel();
        if (model.isBookInfoMissing()) {
            // The load is named after the page plus ".loadData" and passes null for the update
            // policy. notifyChange below still fires at once, before any callback has set a
            // status.
            loadData(getPageName() + ".loadData", false, null);
        } else {
            model.setStatus(LoadState.NORMAL);
        }
        notifyChange("loadData");
    }

    private class ResponseCallback extends BookInfoLoader {
        @Override
        public boolean isDataValid(@Nullable ServerResponse response) {
            // A non-null response is treated as a server error. Its message becomes a
            // LOAD_FAILED_NET tip under a server-error title. A null response falls through to
            // handleEmpty.
            if (response != null) {
                BookInfoArgs model = getControllerModel();
                Notice[] redirects = response.getRedirect();
                final Message2 title = Message2.ofResId(R.string.tip_ServerError_title);
                Message2 msg = Message2.of(response.getErrorMessage());

                List<TipAction> actionList = new ArrayList<>();
                // With no redirects, the tip has an empty action list.
                if (redirects != null) {
                    for (Notice redirect : redirects) {
                        actionList.add(new TipAction(redirect));
                    }
                }

                model.updateWithRedirects(LoadState.LOAD_FAILED_NET,
                        title, msg, DrawableDescriptor.EMPTY, actionList);
                notifyChange("onResponseFailed");
                return true;
            }
            return handleEmpty();
        }

        @Override
        public boolean isResultValid(@NonNull BookItem bookInfo) {
            BookInfoArgs model = getControllerModel();
            model.accept(bookInfo);
            model.setStatus(LoadState.NORMAL);
            notifyChange("onProcessSuccess");
            return true;
        }

        @Override
        public boolean handleEmpty() {
            getControllerModel().setStatus(LoadState.LOAD_FAILED_NET);
            notifyChange("onProcessFailed");
            // This is the only outcome that returns false. isDataValid passes that value on when
            // the response is null.
            return false;
        }
    }

    private class ErrorCallback extends BookInfoLoadListener {
        @Override
        public void onComplete(@NonNull UrlParams urlStr, Object tag) {
            // A cancelled load leaves the state as it is.
            if (isCancelled())
                return;
            getControllerModel().setStatus(LoadState.LOAD_FAILED_NET);
            notifyChange("onErrorResponse");
        }

        @NonNull
        @Override
        public ThreadMode2 getThreadMode() {
            // ASYNC means onComplete runs off the main thread, unlike the local page's progress
            // listener, which uses MAIN.
            return ThreadMode2.ASYNC;
        }
    }
}
