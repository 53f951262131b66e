/*
 * Base holder for SingleIconData cells. After JumpItemHolder binds the title and background, it
 * shows the item's foreground icon in common_jump_item_icon. Subclasses only choose the layout,
 * which must contain that icon view.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ModelHost;
import org.melvario.ui.adapter.ItemAdapter;

public abstract class JumpIconHolder<ID>
        extends JumpItemHolder<ID, SingleIconData<ID>> {
    protected final ImageView iconView;

    public JumpIconHolder(@NonNull ItemAdapter adapter,
                          @NonNull ViewGroup parent,
                          int layout) {
        super(adapter, parent, layout);
        this.iconView = (ImageView) findView(this.itemView, R.id.common_jump_item_icon);
    }

    @Override
    protected boolean bindItemWithController(@NonNull SingleIconData<ID> item,
                                             @NonNull LayoutInflater inflater,
                                             @NonNull ModelHost controller,
                                             @NonNull ModelView parentView) {
        super.bindItemWithController(item, inflater, controller, parentView);
        // The foreground icon is converted to a URI. A null result sets the view to GONE, so it
        // takes no space, unlike the INVISIBLE used for backgrounds.
        final Uri iconUri =
                DrawableFactory.toUri(this.itemView.getContext(), item.getForegroundIcon());
        if (iconUri != null) {
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setImageURI(iconUri);
        } else {
            this.iconView.setVisibility(View.GONE);
        }
        return false;
    }

}
