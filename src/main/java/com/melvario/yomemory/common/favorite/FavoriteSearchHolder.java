/*
 * Shows a saved search as a row holding its keyword, an icon and a flow of per-book result chips.
 * Clicks on the detail area go through the item click listener built in the constructor, which
 * reports the keyword to the search history listener. The icon box shows a toast naming the search
 * type, and the remove box appears only when an action listener is given. No long-click listener
 * is passed to the base holder.
 */
package com.melvario.yomemory.common.favorite;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.search.SearchHistoryBookAdapter;
import com.melvario.yomemory.common.search.SearchHistoryGroup;
import com.melvario.yomemory.common.search.SearchHistoryListener;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.TextHighlighter;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;

public class FavoriteSearchHolder
        extends FavoriteViewHolder<FavoriteSearchItem> {
    @NonNull
    private final SearchHistoryListener searchListener;
    private final View iconBox;
    private final ImageView icon;
    private final TagFlowLayout bookBox;
    private final View detailBox;
    private final TextView keyword;
    private final View removeBox;
    private final boolean removable;

    public FavoriteSearchHolder(@NonNull ItemAdapter adapter, @NonNull ViewGroup parent
            , @NonNull final SearchHistoryListener listener
            , @Nullable final ActionListener<FavoriteSearchItem> actionListener) {
        // The item click listener passes only the item's search keyword to the history listener.
        super(adapter, parent, R.layout.client_search_favorite_item
                , new ItemClickListener<FavoriteSearchItem>() {
            @Override
            public void onItemClick(@NonNull FavoriteSearchItem item) {
                listener.onDetailClick(item.getData().getCriteria().getKeyword());
            }
        }, actionListener);

        searchListener = listener;

        iconBox = findView(itemView, R.id.search_favorite_icon_box);
        icon = (ImageView) findView(itemView, R.id.search_favorite_icon);
        // The toast highlights the localized search type inside the favorite-type message, in the
        // golden color.
        iconBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = itemView.getContext();
                String type = context.getString(R.string.common_search);
                UiUtil.showToast(TextHighlighter.highlight(
                        context.getString(R.string.favorite_type_toast, type)
                        , type, context, R.color.color_golden, 0));
            }
        });

        bookBox = (TagFlowLayout) findView(itemView, R.id.search_favorite_book_box);
        detailBox = findView(itemView, R.id.search_history_detail_box);
        detailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any item is bound does nothing.
                FavoriteSearchItem item = getCurrentItem();
                if (item == null) {
                    return;
                }
                clickListener.onItemClick(item);
            }
        });
        keyword = (TextView) findView(itemView, R.id.search_favorite_keyword);
        removeBox = findView(itemView, R.id.search_favorite_remove_box);

        // Fixed at construction, so the remove box shows only for holders built with an action
        // listener; the result of onAction is not used.
        removable = actionListener != null;
        if (removable) {
            removeBox.setVisibility(View.VISIBLE);
            removeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteSearchItem item = getCurrentItem();
                    if (item == null) {
                        return;
                    }
                    actionListener.onAction(item);
                }
            });
        } else {
            removeBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean bindItemWithController(@NonNull FavoriteSearchItem item
            , @NonNull LayoutInflater inflater
            , @NonNull ModelHost modelHost, @NonNull ModelView view) {
        ItemAdapter adapter = getOwner();
        // Without an owning adapter nothing is bound, and the method returns true instead of
        // false.
        if (adapter == null) {
            return true;
        }
        Context context = itemView.getContext();

        SearchHistoryGroup book = item.getData();
        String keyword = book.getCriteria().getKeyword();
        this.keyword.setText(keyword);

        // A null icon leaves the image view as it is. A descriptor that cannot be turned into a
        // Uri falls back to the grey search drawable.
        if (item.getIcon() != null) {
            Uri uri = DrawableFactory.toUri(context, item.getIcon());
            if (uri != null) {
                icon.setImageURI(uri);
            } else {
                icon.setImageResource(R.drawable.ic_search_grey600_24dp);
            }
        }
        // The book chips get a new list copied from the record map's values on each bind, all
        // sharing the holder's search listener.
        bookBox.setAdapter(new SearchHistoryBookAdapter(new ArrayList<>(book.getRecords().values()), searchListener));
        return false;
    }
}
