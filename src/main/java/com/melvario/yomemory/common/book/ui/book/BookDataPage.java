package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.service.DownloadItem;

import java.util.List;

import org.melvario.mvc.Model;

/**
 * 书库管理中心
 * Book manager center
 */
public class BookDataPage extends PageBase {

    /**
     * Tag passed to markChanged whenever the installed-book state changes.
     */
    public static final int BOOK_LIST_CHANGED_TAG = 1;

    /**
     * 构造方法
     * Constructor
     *
     * @param savedState the saved state
     */
    protected BookDataPage(@Nullable final Uri savedState) {
        super(savedState);
        // NEED_LOAD makes the page load its data before first use.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    /* ************************************************************ *
     * book methods
     * ************************************************************ */

    @Nullable
    public Book findBook(final long bookId) {
        return BookInstallManager.getInstance().findBookById(bookId);
    }

    /**
     * 获取书籍状态
     * Retrieve the current state item of the book.
     *
     * @param book the book to be retrieved
     * @return the state item, or null
     */
    @Nullable
    public BookItem getBookState(final Book book) {
        return BookInstallManager.getInstance().getState(book);
    }

    /**
     * 获取指定类型的书籍
     * List the books of the given type
     *
     * @param type the type of book
     * @return the book list
     */
    @NonNull
    public List<Book> listBooks(@NonNull final BookStatusType type) {
        return BookInstallManager.getInstance().getBooksByType(type);
    }

    /**
     * 移除书籍状态
     * Removes the state item of the book and marks the book list as changed.
     *
     * @param book the book
     * @return the removed book item
     */
    public BookItem updateBook(@NonNull final Book book) {
        // The list is marked changed before the book's state item is removed from the shared
        // manager, and the removed item is returned.
        markChanged(BOOK_LIST_CHANGED_TAG);
        return BookInstallManager.getInstance().removeState(book);
    }

    /* ************************************************************ *
     * download book methods
     * ************************************************************ */

    /**
     * 查找下载任务
     * Find downloading task
     *
     * @param book the book to be find task
     * @return downloading task, or null
     */
    @Nullable
    public DownloadItem<Book> getDownloadTask(final Book book) {
        final BookItem item = BookInstallManager.getInstance().getState(book);
        // Only a DownloadingItem carries a task. Any other state, or no state at all, gives null.
        if (item != null && BookItem.DownloadItem.class.isInstance(item)) {
            return ((BookItem.DownloadItem) item).getBookCallback();
        }
        return null;
    }

    /**
     * 获取下载进度
     * Retrieve downloading progress status.
     *
     * @param book the book of download progress
     * @return the download progress status, or null
     */
    public DownloadHelper.DownloadStatus getDownloadProgress(@NonNull final Book book) {
        final BookItem item = BookInstallManager.getInstance().getState(book);

        // Same rule as getDownloadTask: progress exists only while the book is in a downloading
        // state.
        if (item != null && BookItem.DownloadItem.class.isInstance(item)) {
            return ((BookItem.DownloadItem) item).getProgress();
        }
        return null;
    }

    /**
     * 保存下载进度
     * Stores the download progress of the book.
     *
     * @param book the book
     * @param progress the downloading progress status
     */
    public void setDownloadProgress(@NonNull final Book book,
            @Nullable final DownloadHelper.DownloadStatus progress) {
        // Marks the list changed, then stores the status (null included) in the shared manager.
        markChanged(BOOK_LIST_CHANGED_TAG);
        BookInstallManager.getInstance().setDownloadProgress(book, progress);
    }
}
