/*
 * Base for book information pages that fetch a book record over the network. loadData asks the
 * subclass for a loader and a listener, and returns without loading if either is null. Otherwise
 * it requests the record for the model's book id through a connector under a key tag. cancelLoad
 * stops both the held loader and the keyed request. BookInfoLoader turns the cached response into
 * a BookItem, and onBookSelected starts a book's download.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.ui.book.BookDownloadHelper;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;
import com.melvario.yomemory.common.book.ui.book.item.BookItemCache;
import com.melvario.yomemory.common.task.AsyncJob;
import com.melvario.yomemory.common.task.CancellableTask;
import com.melvario.yomemory.common.task.NetworkConfig;

import org.melvario.mvc.FragmentView;
import org.melvario.net.CacheMode;
import org.melvario.net.UrlParams;
import org.melvario.ui.UiUtil;

/**
 * 书籍信息页面.
 * <p>
 * 申请的 url 是 "book/_bookinfo", 以 gid 参数指定书籍.
 */
public abstract class BookInfoPage<B, M extends BookInfoState<B>, V extends FragmentView<M>>
        extends YomController<M, V> {

    private BookInfoLoader loader;
    private BookInfoLoadListener listener;

    protected void loadData(@NonNull final String keyTag, final boolean force,
                            @Nullable final UpdatePolicy policy) {
        // Each call asks for a new loader and listener, replacing any earlier pair in the fields.
        loader = createLoader();
        listener = getListener();
        if (loader == null | listener == null) {
            return;
        }
        final UrlParams param = new UrlParams();
        param.setPath("book/_bookinfo");
        param.putArg("type", "book");
        param.putArg("gid", getControllerModel().getBookId());
        if (policy != null)
            param.putArg("policy", policy.code);

        // Example: force true loads with CacheMode.NONE, and force false loads with
        // CacheMode.LONG.
        NetworkConfig.createConnector().load(keyTag, param, loader, listener, force ? CacheMode.NONE : CacheMode.LONG);
    }

    protected void cancelLoad(@NonNull final String key) {
        if (loader != null) {
            loader.cancel();
            loader = null;
            listener = null;
        }
        // The connector cancel runs even when no loader is held, so a request under this key is
        // stopped either way.
        NetworkConfig.createConnector().cancel(key);
    }

    protected void onBookSelected(@NonNull final BookItem book) {
        final Activity activity = getHostActivity();
        if (activity == null)
            return;
        if (BookDownloadHelper.startDownload(activity, book)) {
            // When the download starts, the result code is set before leaving for the other app; a
            // failed start only shows a toast.
            activity.setResult(4344146);
            jumpToExternalApp();
        }
        else {
            UiUtil.showToast(R.string.book_download_status_failed);
        }
    }

    @Nullable
    protected abstract BookInfoLoader createLoader();

    @Nullable
    protected abstract BookInfoLoadListener getListener();

    protected abstract void initViews();

    protected abstract class BookInfoLoader extends AsyncJob<BookItemCache, BookItem> {

        @Override
        public final Class<BookItemCache> getResultClass() {
            return BookItemCache.class;
        }

        @Override
        @Nullable
        public final BookItem parse(@NonNull final BookItemCache result) {
            if (isCancelled())
                return null;
            return result.getData();
        }
    }

    protected abstract class BookInfoLoadListener extends CancellableTask {
        @Override
        public void onProgress(final int current, final int total) {}
    }
}
