/*
 * Text jump cell built from the common_jump_text_title layout. JumpItemHolder first binds the
 * title and background, then the item's text is resolved into the common_jump_item_text view.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ModelHost;
import org.melvario.ui.adapter.ItemAdapter;

public class JumpTextItem<ID> extends JumpItemHolder<ID, JumpTextData<ID>> {
    private final TextView textView;

    public JumpTextItem(@NonNull ItemAdapter adapter,
            @NonNull ViewGroup parent) {
        super(adapter, parent, R.layout.common_jump_text_title);
        // Used without a null check, so the layout must contain common_jump_item_text.
        this.textView = (TextView) findView(this.itemView, R.id.common_jump_item_text);
    }

    @Override
    protected boolean bindItemWithController(@NonNull JumpTextData<ID> item,
            @NonNull LayoutInflater inflater, @NonNull ModelHost controller,
            @NonNull ModelView parentView) {
        super.bindItemWithController(item, inflater, controller, parentView);
        final Context context = this.itemView.getContext();
        this.textView.setText(DrawableFactory.resolve(item.getText()));
        return false;
    }
}
