/*
 * Base view holder for jump cells. It looks up the background and title views in the given layout
 * and binds the item's title and background icon. Each subclass calls this bind first and then
 * binds its own views.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ModelHost;
import org.melvario.ui.adapter.ItemAdapter;

public abstract class JumpItemHolder<ID, T extends JumpItemData<ID>>
        extends ItemAdapter.ItemViewHolder<T, ItemAdapter> {
    /**
     * Can be null when the layout has no common_jump_item_bg view. It can be an ImageView or any
     * other View, and each kind is bound differently.
     */
    protected final View itemBackground;
    /**
     * Used without a null check, so every layout must contain common_jump_item_title.
     */
    protected final TextView titleView;

    public JumpItemHolder(@NonNull ItemAdapter adapter, @NonNull ViewGroup parent,
            int layout) {
        super(adapter, parent, layout);
        this.itemBackground = findView(this.itemView, R.id.common_jump_item_bg);
        this.titleView = (TextView) findView(this.itemView, R.id.common_jump_item_title);
    }

    @Override
    protected boolean bindItemWithController(@NonNull T item,
                                             @NonNull LayoutInflater inflater,
                                             @NonNull ModelHost controller,
                                             @NonNull ModelView parentView) {
        final Context context = this.itemView.getContext();
        this.titleView.setText(DrawableFactory.resolve(item.getTitle()));
        if (this.itemBackground != null) {
            // For an ImageView background, the icon is set as the image, with loading_conch_64dp
            // as the default drawable. A missing icon makes the view INVISIBLE, so it keeps its
            // size.
            if (ImageView.class.isInstance(itemBackground)) {
                final ImageView itemBackground = (ImageView) this.itemBackground;
                if (item.getIcon() != null) {
                    itemBackground
                            .setImageDrawable(DrawableFactory.loadDrawable(context, item.getIcon(),
                                    R.drawable.loading_conch_64dp));
                    itemBackground.setVisibility(View.VISIBLE);
                } else {
                    itemBackground.setVisibility(View.INVISIBLE);
                }
            } else {
                // For any other view, the icon becomes the background drawable. A missing icon
                // sets the background to null, which clears a drawable left from a reused holder.
                if (item.getIcon() != null) {
                    this.itemBackground.setBackground(DrawableFactory
                            .loadDrawable(context, item.getIcon(), R.drawable.loading_conch_64dp));
                } else {
                    this.itemBackground.setBackground(null);
                }
            }
        }
        return false;
    }
}
