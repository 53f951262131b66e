/*
 * Shows a book's info in a tabbed pager. On each model event it re-initialises the owning page's
 * views, installs a fresh adapter and relinks the tabs to the pager. The adapter finds the front
 * cover image by creating a download task for it. It uses a locally cached thumbnail when one
 * exists and the remote url otherwise.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.task.factory.TaskFactory;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;

public class BookInfoPager extends BookTabbedView<BookItem, BookInfoArgs> {

    public BookInfoPager(@NonNull FragmentController<BookInfoArgs, ?> c) {
        super(c);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // The owner is cast to BookRemotePage, so this view must be hosted by one. With no owner
        // the event is ignored and the pager keeps its current adapter.
        final BookRemotePage page = (BookRemotePage) getOwner();
        if (page == null) {
            return;
        }
        page.initViews();
        viewPager.setAdapter(new CoverUriAdapter());
        tabLayout.setupWithViewPager(viewPager);
    }

    private class CoverUriAdapter extends BookTabbedView<BookItem, BookInfoArgs>.BookTabAdapter {
        @Override
        protected Uri getCoverUri() {
            final BookItem item = getModel().getBookInfo();
            final Book book = item.getBook();
            DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> downloadItem = new TaskFactory.BookTaskFactory(book, book.getFrontCover())
                    .createTask(viewPager.getContext(), item.getFrontcoverDownload());
            // createTask can return null; then no cover uri is offered.
            if (downloadItem == null) {
                return null;
            }
            // The download's server file URL is the remote cover URL.
            String cloudUrl = downloadItem.getServerFile().getUrl();
            // The cache location depends on three things: the cover url, the task's download id
            // and ThumbnailUtil's thumbnail size.
            String cahcePath = AppPaths.getThumbnailPath(cloudUrl, downloadItem.getDownloadId(),
                    ThumbnailUtil.thumbnailSize);
            File cacheFile = new File(cahcePath);
            // Use the cached thumbnail when it exists; otherwise load straight from the url.
            if (cacheFile.exists()) {
                return Uri.fromFile(cacheFile);
            } else {
                return Uri.parse(cloudUrl);
            }
        }
    }

}
