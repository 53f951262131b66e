/*
 * List-row view holder for a FavoriteItem that shows the book name, the title and the subtitle. A
 * tap on the icon box shows a toast naming the object's entity type, with that name highlighted in
 * golden color. A tap on the detail box forwards the item to the click listener. Long presses on
 * either box go to the optional long-click listener. Binding first defers to the superclass, then
 * resolves the book title through a per-holder cache keyed by book id, and hides the book name if
 * the lookup throws.
 */
package com.melvario.yomemory.common.favorite;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.TextHighlighter;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;

public class FavoriteListItemHolder extends FavoriteItemHolder {

    @NonNull
    private final Map<Long, EncryptedBook> bookCache = new HashMap<>();

    private final TextView bookNameView;
    private final View iconBox;
    private final View detailBox;
    private final TextView titleView;
    private final TextView overviewView;

    public FavoriteListItemHolder(@NonNull final ItemAdapter adapter, //
                                  @NonNull final ViewGroup parent, //
                                  @NonNull final ItemClickListener<FavoriteItem> clickListener, //
                                  @Nullable final ActionListener<FavoriteItem> actionListener, //
                                  @Nullable final LongClickListener<FavoriteItem> longClickListener) {
        super(adapter, parent, R.layout.client_object_favorite_list_item, clickListener, actionListener, longClickListener);

        bookNameView = findView(itemView, R.id.object_favorite_book);

        iconBox = findView(itemView, R.id.object_favorite_icon_box);
        iconBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = itemView.getContext();
                FavoriteItem item = getCurrentItem();
                if (null == item)
                    return;
                // The entity's name description is resolved to text, formatted into the toast
                // string, and then highlighted inside it.
                String itemName = DrawableFactory.resolve(item.getData().getObject().getEntity().getNameDesc());
                UiUtil.showToast(TextHighlighter.highlight(context.getString(R.string.favorite_type_toast, itemName),
                        itemName, context, R.color.color_golden, Typeface.NORMAL));
            }
        });
        iconBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FavoriteItem item = getCurrentItem();
                // Consumes the long press even when there is nothing to handle, so lifting the
                // finger does not also trigger the icon's type toast.
                if (null == item || null == longClickListener)
                    return true;
                return longClickListener.onLongClick(item);
            }
        });
        detailBox = findView(itemView, R.id.object_favorite_detail_box);
        detailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the detail area forwards the item to the click listener; the icon area
                // shows the entity type instead.
                FavoriteItem item = getCurrentItem();
                if (null == item)
                    return;
                clickListener.onItemClick(item);
            }
        });
        detailBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FavoriteItem item = getCurrentItem();
                if (null == item || null == longClickListener)
                    return true;
                return longClickListener.onLongClick(item);
            }
        });

        titleView = findView(itemView, R.id.object_favorite_title);
        overviewView = findView(itemView, R.id.object_favorite_overview);
    }

    public FavoriteListItemHolder(@NonNull final ItemAdapter adapter, @NonNull final ViewGroup parent,//
                                  @NonNull final ItemClickListener<FavoriteItem> clickListener) {
        // Convenience form with no action or long-click listener, so long presses are consumed
        // without effect.
        this(adapter, parent, clickListener, null, null);
    }


    @Override
    protected boolean bindItemWithController(@NonNull final FavoriteItem item,//
                                             @NonNull final LayoutInflater inflater,//
                                             @NonNull final ModelHost controllerView,//
                                             @NonNull final ModelView modelView) {
        // A true result from the superclass ends binding here and is passed up unchanged, leaving
        // the row views as they are.
        if (super.bindItemWithController(item, inflater, controllerView, modelView))
            return true;
        try {
            // On a cache miss, the book context is opened and its book is stored. Any exception
            // from opening the book or reading its title hides the book name instead of failing
            // the whole bind.
            EncryptedBook book = bookCache.get(item.getBookId());
            if (null == book) {
                BookAccessor ba = BookFactory.openBookContext(item.getBookId());
                book = ba.getBook();
                bookCache.put(item.getBookId(), book);
            }
            bookNameView.setText(book.getTitle());
            bookNameView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // GONE rather than INVISIBLE, so the empty book-name row takes no space in the layout.
            bookNameView.setVisibility(View.GONE);
        }


        titleView.setText(DrawableFactory.resolve(item.getTitle()));
        overviewView.setText(DrawableFactory.resolve(item.getSubtitle()));
        return false;
    }


}
