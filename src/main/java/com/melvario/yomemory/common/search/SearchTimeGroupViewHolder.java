/*
 * Section header in the search history list, keyed by a time in milliseconds. Long.MAX_VALUE marks
 * the favorites section. Any other time shows how many days ago it was, plus a clear button that
 * reports that time to the listener.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.g.time.TimeUtil;

public class SearchTimeGroupViewHolder<A extends ItemAdapter>
        extends ItemViewHolder<Long, A> {

    private final TextView title;
    private final View clearButton;
    private final OnClearListener listener;

    protected SearchTimeGroupViewHolder(@NonNull A owner, @NonNull ViewGroup parent, @NonNull OnClearListener listener) {
        super(owner, parent, R.layout.client_search_time_group);
        title = (TextView) findView(itemView, R.id.search_time_group_title);
        clearButton = findView(itemView, R.id.search_time_group_clear);
        this.listener = listener;
    }

    @Override
    protected boolean bindItemWithController(@NonNull final Long time, @NonNull LayoutInflater inflater, @NonNull ModelHost model, @NonNull ModelView view) {
        if (getOwner() == null) return true;
        if (Long.MAX_VALUE == time) {
            // INVISIBLE rather than GONE keeps the button's space, so the favorites header keeps
            // the same layout as dated headers.
            clearButton.setVisibility(View.INVISIBLE);
            title.setText(itemView.getContext().getString(R.string.my_favorite));
        } else {
            // One day is 86400000 ms, and integer division drops the remainder. A time 2.9 days
            // ago gives 2 and the "recent" title; 3.2 days ago gives 3 and the pattern text filled
            // with 3.
            long days = (TimeUtil.now() - time) / 86400000L;
            if (days < 3L) {
                title.setText(itemView.getContext().getString(R.string.client_search_history_recent));
            } else {
                title.setText(itemView.getContext().getString(R.string.client_search_history_old_pattern, days));
            }
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClear(time);
                }
            });
        }
        return false;
    }

    public interface OnClearListener {
        void onClear(long time);
    }
}
