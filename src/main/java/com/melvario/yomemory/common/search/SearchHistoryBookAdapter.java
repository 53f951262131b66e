/*
 * Tag adapter that turns each search-book record into a chip in a flow layout, showing the book
 * title and, when present, the result count. The chip's color and click action depend on that
 * count; taps on chips with results go back to the shared listener.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

import org.melvario.ui.UiUtil;

public class SearchHistoryBookAdapter extends TagAdapter<SearchBookRecord> {

    @NonNull
    private final SearchHistoryListener listener;

    public SearchHistoryBookAdapter(List<SearchBookRecord> datas, @NonNull SearchHistoryListener listener) {
        super(datas);
        this.listener = listener;
    }

    @Override
    public View getView(FlowLayout parent, int position, @NonNull final SearchBookRecord record) {
        // A new view is inflated with a null parent on every call, so the hidden-count branch
        // keeps the layout's default background.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.client_search_history_book_item, null);
        TextView title = (TextView) view.findViewById(R.id.search_history_book_title);
        View numberBox = view.findViewById(R.id.search_history_book_number_box);
        TextView number = (TextView) view.findViewById(R.id.search_history_book_number);

        title.setText(record.getBook().getTitle());
        // A positive count, say 5, shows "5" on blue and opens that book's results through
        // onBookClick. Zero shows "0" on gray and only a toast. A negative count hides the number
        // box and makes the chip unclickable.
        if (record.getResultCount() >= 0) {
            numberBox.setVisibility(View.VISIBLE);
            // Appending "" makes the count a String, so setText shows the text rather than
            // treating the int as a resource id.
            number.setText(record.getResultCount() + "");
            if (record.getResultCount() > 0) {
                view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.color_318_blue_light));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBookClick(record.getKeyWord(), record.getTargetBook());
                    }
                });
            } else {
                view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.color_318_gray_light));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtil.showToast(R.string.tip_empty_desc);
                    }
                });
            }
        } else {
            numberBox.setVisibility(View.GONE);
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
