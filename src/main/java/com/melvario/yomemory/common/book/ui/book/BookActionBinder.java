/*
 * Decides which status text and which action a book row shows, and pushes them into two optional
 * view adapters. bindBook compares the requested book with an equivalent installed copy from
 * BookInstallManager and picks a state code. applyState then sends that code to one of the show
 * methods. showInstallProgress is also public, so install progress can be pushed in directly.
 * ProgressView and BookActionView each wrap a plain Android view, and their subclasses decide how
 * text, numbers and icons are drawn; the action adapter calls back into handleClick with the book
 * and action type captured at its last visible bind.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.DownloadManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.DownloadHelper.DownloadStatus;
import com.melvario.yomemory.common.service.DownloadItem;

import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.util.LogUtil;
import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;
import org.melvario.util.SizeFormatter;

/**
 * Holds only static methods and constants, so no state survives between calls and every bind works
 * out the state again from scratch.
 */
public class BookActionBinder {

    /**
     * Chooses the state in this order. No installed copy means download. An install in progress
     * shows install progress. A failed install falls back to download with no status. An installed
     * edit serial number equal to or above the requested one means read. Otherwise an update is
     * offered, or the update download progress is shown when a status is given. For example,
     * installed serial 3, requested serial 5 and a null status give STATE_UPDATE.
     */
    public static void bindBook(@NonNull final Book book,
                                @Nullable final DownloadItem<Book> taskItem,
                                @Nullable final DownloadStatus status,
                                @Nullable final ProgressView progressView,
                                @Nullable final BookActionView actionView) {
        final BookInstallManager installManager = BookInstallManager.getInstance();
        final Book installedBook = installManager.findEquivalentBook(book);
        if (installedBook == null) {
            // The download status is passed on so that a running or finished download of a book
            // not yet installed shows its progress instead of a plain Download button.
            applyState(book, progressView, actionView, taskItem, STATE_DOWNLOAD, status);

        } else {
            // The install status is looked up by the file path built from the installed copy's
            // format version and sequence, not from the requested book.
            final String bookPath = BookFileUtil
                    .getBookPath(installedBook.getFormatVersion(), installedBook.getSequence());
            final BookInstallManager.InstallStatus installStatus = installManager.getInstallStatus(bookPath);
            if (BookInstallManager.InstallStatus.INSTALLING == installStatus) {
                // A null tracker makes showInstallProgress show only the plain installing text,
                // with no percentage.
                showInstallProgress(installedBook, null, progressView, actionView);

            } else if (BookInstallManager.InstallStatus.FAILED == installStatus) {
                // Passing null instead of the status makes showDownloadState fall through to its
                // last branch, so the row offers a fresh download.
                applyState(book, progressView, actionView, taskItem, STATE_DOWNLOAD, null);

            } else if (installedBook.getEditVersion().getSerialNumber() >= book.getEditVersion().getSerialNumber()) {
                applyState(book, progressView, actionView, taskItem, STATE_READ, null);

            } else if (status == null) {
                applyState(book, progressView, actionView, taskItem, STATE_UPDATE, installedBook.getEditVersion());

            } else {
                // Here extra must be a DownloadStatus, since applyState casts it for every
                // download state.
                applyState(book, progressView, actionView, taskItem, STATE_UPDATE_DOWNLOADING, status);

            }
        }
    }

    /**
     * Sends a state code to its show method. The extra is cast to DownloadStatus only for the
     * download states, so callers must pass a DownloadStatus or null there; the other states
     * ignore it.
     */
    private static void applyState(@NonNull final Book book,
                                   @Nullable final ProgressView progressView,
                                   @Nullable final BookActionView actionView,
                                   @Nullable final DownloadItem<Book> taskItem,
                                   final int state,
                                   @Nullable final Object extra) {
        // The context comes from whichever adapter exists; with neither adapter there is nothing
        // to bind, and the method returns at once.
        final Context context;
        if (progressView != null) {
            context = progressView.getContext();
        } else if (actionView != null) {
            context = actionView.getContext();
        } else {
            return;
        }

        if (state == STATE_READ) {
            // show read button
            showReadState(book, context, progressView, actionView);

        } else if (STATE_UPDATE == state) {
            // show update button
            showUpdateState(book, context, progressView, actionView);

        } else if (STATE_DOWNLOAD == state || STATE_DOWNLOAD_ERROR == state
                || STATE_UPDATE_DOWNLOADING == state) {
            showDownloadState(taskItem, book, context, progressView, actionView, (DownloadStatus) extra);

        } else {
            // Any code not matched above hides both adapters.
            hideViews(progressView, actionView);
        }
    }

    private static void hideViews(final ProgressView progressView, final BookActionView actionView) {
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
        if (actionView != null) {
            actionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The read state shows text saying the copy is newest, passes no numbers, and binds the READ
     * action.
     */
    private static void showReadState(@NonNull final Book book, @NonNull final Context context,
                        @Nullable final ProgressView progressView, @Nullable final BookActionView actionView) {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.bindProgress(Message2.ofResId(R.string.book_download_status_newest), 0, 0);
        }

        if (actionView != null) {
            actionView.bind(View.VISIBLE, Message2.ofResId(R.string.book_read), ActionType.READ, book);
        }
    }

    /**
     * Maps a DownloadManager status code to a row. A null status reads as code 0, size 0 and bytes
     * 0. Code 0 matches none of the DownloadManager status constants, so it reaches the final
     * branch and offers Download.
     */
    private static void showDownloadState(@Nullable final DownloadItem<Book> taskItem,
                                          @NonNull final Book book,
                                          @NonNull final Context context,
                                          @Nullable final ProgressView progressView,
                                          @Nullable final BookActionView actionView,
                                          @Nullable final DownloadStatus status) {
        final int downloadStatus = status == null ? 0 : status.getStatus();
        final long totalSize = status == null ? 0 : status.getTotalSize();
        final long soFar = status == null ? 0 : status.getBytesSoFar();
        // A finished download is waiting to be installed, so only the waiting text shows and the
        // action is hidden.
        if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bindProgress(Message2.ofResId(R.string.book_install_status_waiting), 0, 0);
            }
            if (actionView != null) {
                actionView.setVisibility(View.INVISIBLE);
            }

        } else if (DownloadManager.STATUS_FAILED == downloadStatus) {
            // A failed download shows the failed text and keeps the DOWNLOAD_CANCEL action bound.
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bindProgress(Message2.ofResId(R.string.book_download_status_failed), 0, 0);
            }
            if (actionView != null) {
                actionView.bind(View.VISIBLE, Message2.ofResId(R.string.book_download_cancel),
                        ActionType.DOWNLOAD_CANCEL, book);
            }

        } else if (DownloadManager.STATUS_PENDING == downloadStatus
                || DownloadManager.STATUS_RUNNING == downloadStatus
                || DownloadManager.STATUS_PAUSED == downloadStatus) {
            // Pending, running and paused all show the same row, and the raw byte counts go to the
            // adapter as max and progress. For example, totalSize 2,000,000 and soFar 500,000 fill
            // a ProgressBarView to 25.
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bindProgress(Message2.of(
                                context.getString(R.string.book_download_status_downloading)
                                + " " + SizeFormatter.formatSizeProgress(totalSize, soFar, 1)),
                        totalSize, soFar);
            }
            if (actionView != null) {
                actionView.bind(View.VISIBLE, Message2.ofResId(R.string.book_download_cancel),
                        ActionType.DOWNLOAD_CANCEL, book);
            }

        } else {
            // Anything else, including the null status case, hides the progress adapter and offers
            // Download.
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
            if (actionView != null) {
                actionView.bind(View.VISIBLE, Message2.ofResId(R.string.book_download),
                        ActionType.DOWNLOAD, book);
            }
        }
    }

    /**
     * Works like the read state but shows the update text and binds the UPDATE action.
     */
    private static void showUpdateState(@NonNull final Book book, @NonNull final Context context,
                                        @Nullable final ProgressView progressView, @Nullable final BookActionView actionView) {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.bindProgress(Message2.ofResId(R.string.book_download_status_update), 0, 0);
        }

        if (actionView != null) {
            actionView.bind(View.VISIBLE,
                    Message2.ofResId(R.string.book_update),
                    ActionType.UPDATE, book);
        }
    }

    /**
     * Shows install progress and hides the action adapter. Binding it invisible with NONE only
     * changes its visibility and leaves its old text and listener in place. Without a progress
     * adapter nothing more is done.
     */
    public static void showInstallProgress(@NonNull final Book book,
                                           @Nullable final ProgressTracker<? extends Book, String> tracker,
                                           @Nullable final ProgressView progressView,
                                           @Nullable final BookActionView actionView) {
        if (actionView != null) {
            actionView.bind(View.INVISIBLE, null, ActionType.NONE, book);
        }
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        if (tracker == null) {
            progressView.bindProgress(Message2.ofResId(R.string.book_install_status_installing), 0, 0);
        } else {
            // Each whole step of the tracker counts as 100 units, so the current sub-step can add
            // a fraction in between. For example, max 4 and progress 1 give 400 and 100; a
            // sub-step at 30 of 60 adds 50, making 150 of 400, or 37.5%.
            final long max = tracker.getMax() * 100L;
            long progress = tracker.getProgress() * 100L;
            // Progress beyond max is only logged. In that case the sub-step is not added, and the
            // raw values are still bound below.
            if (progress > max) {
                LogUtil.warn("INSTALL_BOOK","progress over max: progress = " + progress + ", max=" + max, null);

            } else {
                final Progress subTracker = tracker.getLastUpdate();
                // add the finished fraction of the current sub-step
                if (subTracker != null && subTracker.getMax() > 0 && subTracker.getProgress() < subTracker.getMax()) {
                    // The compound assignment narrows the float sum back to long, so the fraction
                    // is cut to whole units.
                    progress += subTracker.getProgress() * 100f / subTracker.getMax();
                }
                // The trace of step and sub-step keys is logged only when the app's debugging flag
                // is set.
                if (YomApp.flags.debugging) {
                    LogUtil.debug("INSTALL_BOOK", tracker.getKey() + ": "
                                    + (subTracker != null ? subTracker.getKey() + "-" + subTracker.getMessage() : "UNKNOWN")
                            , null);
                }
            }
            // The formatted percent and the bar both use the scaled max and progress from above.
            progressView.bindProgress(Message2.of(progressView.getContext().getString(R.string.book_install)
                            + " " + SizeFormatter.formatPercent(max, progress, 1)),
                    max, progress);
        }
    }

    /**
     * State codes are only compared for equality in applyState, so their values only need to be
     * distinct.
     */
    private static final int STATE_READ = 0;
    private static final int STATE_UPDATE = 21;
    private static final int STATE_UPDATE_DOWNLOADING = 22;
    private static final int STATE_DOWNLOAD_ERROR = 12;
    private static final int STATE_DOWNLOAD = 11;
    /**
     * The action a control stands for. It is captured in the click listener and handed back to
     * handleClick, and ImageActionView picks its icon from it.
     */
    public enum ActionType {
        NONE,
        READ,
        DOWNLOAD, DOWNLOAD_CANCEL,
        UPDATE, UPDATE_CANCEL,
        INSTALL, INSTALL_CANCEL,
    }

    /**
     * Adapter that shows status text and numeric progress for one row. Visibility is applied to
     * the wrapped view, and the context is taken from it.
     */
    public static abstract class ProgressView {

        @NonNull
        final View view;

        protected ProgressView(@NonNull View view) {
            this.view = view;
        }

        void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        Context getContext() {
            return view.getContext();
        }

        /**
         * In both subclasses a non-null text takes priority over the numbers. Max and progress are
         * raw units in whatever scale the caller uses.
         */
        abstract void bindProgress(@Nullable final Message2 text, final long max, final long progress);

        /**
         * Text-only variant, in which the wrapped view is the TextView itself.
         */
        public static class TextProgressView extends ProgressView {
            @NonNull
            final TextView textView;
            public TextProgressView(@NonNull final TextView textView) {
                super(textView);
                this.textView = textView;
            }

            @Override
            public void bindProgress(@Nullable final Message2 text, final long max, final long progress) {
                final Context context = textView.getContext();
                // A null text with non-negative progress shows a percent with one decimal;
                // negative progress clears the text.
                if (text != null) {
                    textView.setText(DrawableFactory.resolve(text));
                } else if (progress >= 0) {
                    textView.setText(SizeFormatter.formatPercent(progress, max, 1));
                } else {
                    textView.setText(null);
                }
            }
        }

        /**
         * Visibility applies to the container, while the bar and the optional label are its
         * children.
         */
        public static class ProgressBarView extends ProgressView {
            @Nullable
            final TextView textView;
            @NonNull
            final ProgressBar progressBar;

            public ProgressBarView(@NonNull final ViewGroup view,
                                   @NonNull final ProgressBar progressBar,
                                   @Nullable final TextView textView) {
                super(view);
                this.textView = textView;
                this.progressBar = progressBar;
            }

            @Override
            void bindProgress(@Nullable final Message2 text, final long max, final long progress) {
                // A max of zero or less gives 0 instead of dividing by zero. For example, progress
                // 150 of max 400 gives 37.5, and the int cast sets the bar to 37.
                final float percent = 0 >= max ? 0 : (float) progress * 100f / max;
                // A negative percent, which comes from negative progress, leaves the bar as it
                // was.
                if (percent >= 0) {
                    // The bar is always rescaled to 0..100, so raw long counts never need to fit
                    // its int range.
                    progressBar.setMax(100);
                    progressBar.setProgress((int) percent);
                }

                // The label is optional; without it only the bar changes.
                if (textView != null) {
                    final Context context = progressBar.getContext();
                    if (text != null) {
                        textView.setText(DrawableFactory.resolve(text));
                    } else {
                        textView.setText(SizeFormatter.formatPercent(progress, max, 1));
                    }
                }
            }
        }
    }

    /**
     * Adapter for the clickable action control. Subclasses draw it and implement handleClick to
     * carry out the action, and the listeners shown here ignore its boolean result.
     */
    public static abstract class BookActionView {
        @NonNull
        final View view;

        protected BookActionView(@NonNull View view) {
            this.view = view;
        }

        /**
         * Binding with any visibility other than VISIBLE only changes the visibility.
         */
        abstract void bind(final int visibility,
                            @Nullable final Message2 text,
                            @NonNull final ActionType actionType, @NonNull Book book);

        void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        Context getContext() {
            return view.getContext();
        }

        abstract boolean handleClick(@NonNull View view,
                                     @NonNull ActionType actionType,
                                     @NonNull Book book);

        /**
         * Shows the action as text; subclasses only need to supply handleClick.
         */
        public static abstract class TextActionView extends BookActionView {

            @NonNull
            final TextView textView;

            protected TextActionView(@NonNull final TextView view) {
                super(view);
                this.textView = view;
            }

            @Override
            void bind(final int visibility,
                       @Nullable final Message2 text,
                       @NonNull final ActionType actionType,
                       @NonNull final Book book) {
                textView.setVisibility(visibility);
                // Returning early keeps the previous text and listener while the control is
                // hidden.
                if (visibility != View.VISIBLE) {
                    return;
                }
                if (text != null) {
                    textView.setText(DrawableFactory.resolve(text));
                } else {
                    textView.setText(null);
                }
                // Each visible bind replaces the old listener with a new one, so a reused view
                // acts on the book and action of its latest bind.
                textView.setClickable(true);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookActionView.TextActionView.this.handleClick(textView, actionType, book);
                    }
                });
            }
        }

        /**
         * Shows the action as an icon, and the text argument is ignored.
         */
        public static abstract class ImageActionView extends BookActionView {

            @NonNull
            final ImageView imageView;

            public ImageActionView(@NonNull final ImageView view) {
                super(view);
                this.imageView = view;
            }

            @Override
            void bind(final int visibility,
                       @Nullable final Message2 text,
                       @NonNull final ActionType actionType,
                       @NonNull final Book book) {
                imageView.setVisibility(visibility);
                if (visibility != View.VISIBLE) {
                    return;
                }
                setIcon(actionType);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookActionView.ImageActionView.this.handleClick(imageView, actionType, book);
                    }
                });
            }

            /**
             * INSTALL hides the view with GONE even though bind has just made it visible. NONE,
             * INSTALL_CANCEL and any other type not listed keep the previous image.
             */
            protected void setIcon(@NonNull final ActionType actionType) {
                try {
                    switch (actionType) {
                        case READ:
                            imageView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                            break;
                        case DOWNLOAD:
                        case UPDATE:
                            imageView.setImageResource(R.drawable.ic_file_download_white_24dp);
                            break;
                        case DOWNLOAD_CANCEL:
                        case UPDATE_CANCEL:
                            imageView.setImageResource(R.drawable.ic_close_white_24dp);
                            break;
                        case INSTALL:
                            imageView.setVisibility(View.GONE);
                            break;
                        default:
                    }
                } catch (Exception e) {
                    // Index 1 of a fresh stack trace is the frame that called setIcon, so that
                    // frame's class name becomes the log tag.
                    LogUtil.error(new Throwable().getStackTrace()[1].getClassName(), "imageView.setImageResource", e);
                }
            }
        }
    }

}
