/*
 * Binds one offline map item to a list row. The row shows the name, downloaded and total size,
 * status text and color, a progress bar, an action button, and the titles of the item's books.
 * Binding chooses the row state from the item's download state and stores an ItemAction as the
 * button box's tag. The click listener reads that tag back and asks the page controller to post a
 * start, finish or remove event. The tag is the only link between the last bind and a later click.
 */
package com.melvario.yomemory.common.map.offline;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.SizeFormatter;

public class MapOfflineViewHolder
        extends ItemAdapter.ItemViewHolder<MapOfflineItem<?, ?>, ItemAdapter> {
    private final int orangeColor;
    private final int waitingColor;
    private final int downloadingColor;
    private final int pauseColor;
    private final int primaryColor;
    private final int grayColor;
    private final int redColor;
    private final ProgressBar progressBar;
    private final TextView nameView;
    private final TextView sizeView;
    private final TextView statusView;
    private final TextView button;
    private final View buttonBox;
    private final TextView bookListView;

    public MapOfflineViewHolder(@NonNull ItemAdapter adapter,
                                @NonNull ViewGroup parent) {

        super(adapter, parent, R.layout.map_offline_data_item);
        final View itemView = this.itemView;

        nameView = (TextView) findView(itemView, R.id.map_offline_data_name);
        sizeView = (TextView) findView(itemView, R.id.map_offline_data_size);
        statusView = (TextView) findView(itemView, R.id.map_offline_data_status);
        progressBar = (ProgressBar) findView(itemView, R.id.map_offline_data_ratio);
        buttonBox = findView(itemView, R.id.map_offline_data_btn_box);
        button = (TextView) findView(itemView, R.id.map_offline_data_btn);
        bookListView = (TextView) findView(itemView, R.id.map_offline_book_list);

        // The button itself does not take clicks; actions are handled by the listener on
        // buttonBox.
        button.setClickable(false);

        buttonBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapOfflinePage controller = (MapOfflinePage) getController();
                if (controller == null) return;

                MapOfflineItem<?, ?> item = getCurrentItem();
                // A tap before any bind has set a tag, or with no current item, is ignored.
                if (item == null || v.getTag() == null) return;

                switch ((ItemAction) v.getTag()) {
                    case DOWNLOAD:
                        controller.postStartEvent(item);
                        break;

                    case PAUSE:
                        // Pausing is requested by posting the finish event.
                        controller.postFinishEvent(item);
                        break;

                    case REMOVE:
                        controller.postRemoveEvent(item);
                        break;

                    case NONE:
                    default:
                        break;
                }
            }
        });
        Resources res = this.itemView.getResources();

        orangeColor = res.getColor(R.color.color_318_orange);
        waitingColor = res.getColor(R.color.colorPrimaryDark);
        downloadingColor = res.getColor(R.color.colorPrimaryDark);
        pauseColor = res.getColor(R.color.colorPrimaryDark);
        primaryColor = res.getColor(R.color.colorPrimary);
        grayColor = res.getColor(R.color.color_318_gray_dark);
        redColor = res.getColor(R.color.color_318_red);
    }

    @Override
    protected boolean bindItemWithController(
            @NonNull MapOfflineItem<?, ?> item, @NonNull LayoutInflater inflater,
            @NonNull ModelHost host, @NonNull ModelView controller) {

        nameView.setText(item.getTitle());

        DownloadProgress progress = item.getData();

        // Made visible on every bind because the unknown-state branch hides it and holders are
        // reused.
        buttonBox.setVisibility(View.VISIBLE);

        int status = R.string.map_offline_data_status_not_download;
        int actionString = R.string.menu_download;

        // Without progress data or with a zero total size, the row shows the not-downloaded
        // status, an empty size and an empty bar, and the download action.
        if (progress == null || 0L == progress.getTotalSize()) {
            sizeView.setText(null);
            statusView.setText(status);
            statusView.setTextColor(orangeColor);
            progressBar.setProgress(0);
            button.setText(actionString);
            buttonBox.setTag(ItemAction.DOWNLOAD);

        } else {
            // Computed in floating point from the percent. For example, a total of 2,000,000 bytes
            // at 25.5 percent gives 510,000 downloaded.
            long downloaded = (long) (progress.getTotalSize() * progress.getPercent() / 100f);
            sizeView.setText(SizeFormatter.formatSize(downloaded, 1) + "/"
                    + SizeFormatter.formatSize(progress.getTotalSize(), 1));

            progressBar.setMax(100);

            // -1 means the status text takes no progress argument
            int progressValue = -1;
            final ItemAction action;
            final boolean setAction;
            final int color;

            switch (item.getDownloadState()) {
                // Keeps the initial not-downloaded status text and download label.
                case NOT_DOWNLOAD:
                    setAction = true;
                    action = ItemAction.DOWNLOAD;
                    color = orangeColor;
                    break;
                case WAITING:
                    setAction = true;
                    action = ItemAction.REMOVE;
                    color = waitingColor;
                    status = R.string.map_offline_data_status_waiting;
                    actionString = R.string.cancel;
                    break;
                case DOWNLOADING:
                    setAction = true;
                    action = ItemAction.PAUSE;
                    progressValue = (int) progress.getPercent();
                    color = downloadingColor;
                    status = R.string.map_offline_data_status_downloading;
                    actionString = R.string.menu_pause;
                    break;
                // Keeps the download label set before the switch. The DOWNLOAD action resumes the
                // item, and the status text shows its percent.
                case PAUSE:
                    setAction = true;
                    action = ItemAction.DOWNLOAD;
                    progressValue = (int) progress.getPercent();
                    color = pauseColor;
                    status = R.string.map_offline_data_status_pause;
                    break;
                case INSTALL:
                    setAction = true;
                    action = ItemAction.NONE;
                    color = pauseColor;
                    status = R.string.map_offline_data_status_installing;
                    // A zero label leaves the button text empty, as handled below.
                    actionString = 0;
                    break;
                case SUCCESS:
                    setAction = true;
                    action = ItemAction.REMOVE;
                    // A finished item always shows 100, whatever percent the progress reports.
                    progressValue = 100;
                    color = grayColor;
                    status = R.string.map_offline_data_status_finished;
                    actionString = R.string.menu_remove;
                    break;
                case ERROR:
                    setAction = true;
                    action = ItemAction.REMOVE;
                    progressValue = (int) progress.getPercent();
                    color = redColor;
                    status = R.string.map_offline_data_status_error;
                    actionString = R.string.menu_remove;
                    break;
                // An unlisted state hides the status, bar and button box, and skips all further
                // updates. The box keeps whatever tag it had, but cannot be tapped while
                // invisible.
                default:
                    sizeView.setText(null);
                    statusView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    buttonBox.setVisibility(View.INVISIBLE);
                    setAction = false;
                    action = ItemAction.NONE;
                    progressValue = 0;
                    color = redColor;
                    status = R.string.map_offline_data_status_error;
                    actionString = 0;
                    break;
            }
            if (setAction) {
                if (progressValue >= 0) {
                    // The percent is cut to an int for the format argument, so 42.7 percent shows
                    // as 42.
                    statusView.setText(itemView.getContext().getString(status, progressValue));
                } else {
                    statusView.setText(status);
                }
                statusView.setTextColor(color);
                progressBar.setProgress(progressValue);
                button.setText(0 == actionString ? "" :
                        itemView.getContext().getString(actionString));
                buttonBox.setTag(action);
            }
        }

        // Joins book titles, each followed by the separator string. Dropping only the last
        // character assumes that separator is one character long.
        StringBuilder books = new StringBuilder();
        for (Book book : item.getBooks()) {
            books.append(book.getTitle());
            books.append(itemView.getContext().getString(R.string.common_array_separator));
        }
        if (books.length() > 0) {
            books.deleteCharAt(books.length() - 1);
            bookListView.setText(books);
        } else {
            // An item with no books shows the all-books text instead of an empty list.
            bookListView.setText(R.string.map_offline_book_all);
        }
        return false;
    }

    enum ItemAction {
        NONE, DOWNLOAD, PAUSE, REMOVE
    }

}
