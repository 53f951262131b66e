/*
 * Row holder for one keyword's search history group, with the keyword, book chips, a favorite
 * check box and buttons for details and for the input. The keyword is highlighted against the
 * holder's own keyword when both are non-empty. Every action goes to the shared
 * SearchHistoryListener with the row's keyword. All click handlers are set again on each bind, so
 * a recycled row never acts on an earlier group.
 */
package com.melvario.yomemory.common.search;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.TextHighlighter;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class SearchHistoryViewHolder
        extends ItemAdapter.ItemViewHolder<SearchHistoryGroup, ItemAdapter> {

    private final SearchHistoryListener listener;
    private final TextView keywordText;
    private final TagFlowLayout bookBox;
    private final View noHistoryBox;
    private final CheckBox favoriteBox;
    private final View detailBox;
    private final View toInputBox;
    /**
     * Text to highlight inside each group's keyword; null or empty turns highlighting off.
     */
    @Nullable
    private final String keyword;

    public SearchHistoryViewHolder(@NonNull ItemAdapter owner, @NonNull ViewGroup parent, @NonNull SearchHistoryListener listener, @Nullable String keyword) {
        super(owner, parent, R.layout.client_search_history_item);
        this.listener = listener;
        this.keyword = keyword;
        keywordText = (TextView) itemView.findViewById(R.id.search_history_keyword);
        bookBox = (TagFlowLayout) findView(itemView, R.id.search_history_book_box);
        noHistoryBox = findView(itemView, R.id.search_history_no_history_box);
        favoriteBox = (CheckBox) findView(itemView, R.id.search_history_favorite);
        detailBox = findView(itemView, R.id.search_history_detail_box);
        toInputBox = findView(itemView, R.id.search_history_to_input);
    }

    @Override
    protected boolean bindItemWithController(@NonNull SearchHistoryGroup item, @NonNull LayoutInflater inflater, @NonNull ModelHost model, @NonNull ModelView view) {
        if (getOwner() == null) return true;
        final String itemKeyword = item.getCriteria().getKeyword();
        if (!ObjectUtils.isEmpty(keyword) && !ObjectUtils.isEmpty(itemKeyword)) {
            keywordText.setText(TextHighlighter.highlight(
                    itemKeyword, keyword, itemView.getContext(), Typeface.NORMAL,
                    R.color.color_golden));
        } else {
            keywordText.setText(itemKeyword);
        }
        // The chips follow the iteration order of the group's HashMap, which is not tied to search
        // time.
        List<SearchBookRecord> bookRecords = new ArrayList<>(item.getRecords().values());
        if (bookRecords.isEmpty()) {
            noHistoryBox.setVisibility(View.VISIBLE);
            bookBox.setVisibility(View.GONE);
        } else {
            noHistoryBox.setVisibility(View.GONE);
            bookBox.setVisibility(View.VISIBLE);
            // A new adapter on each bind makes the flow layout show only this group's records.
            bookBox.setAdapter(new SearchHistoryBookAdapter(bookRecords, listener));
        }
        detailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDetailClick(itemKeyword);
            }
        });
        boolean isFavorite = listener.isFavorite(itemKeyword);
        favoriteBox.setChecked(isFavorite);
        // A CheckBox flips its checked state before its click listener runs, so isChecked here
        // already holds the user's choice. The setChecked call above does not fire this listener.
        favoriteBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean checked = favoriteBox.isChecked();
                listener.setFavorite(itemKeyword, checked);
            }
        });
        toInputBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToInputClick(itemKeyword);
            }
        });
        return false;
    }

}
