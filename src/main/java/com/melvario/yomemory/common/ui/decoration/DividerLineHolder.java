/*
 * Shows a horizontal divider line row whose left and right margins come from the bound pair.
 */
package com.melvario.yomemory.common.ui.decoration;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvario.yomemory.R;

import org.melvario.model.Pair;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

public class DividerLineHolder extends ItemAdapter.ItemViewHolder<Pair<Integer, Integer>, ItemAdapter> {
    private final View divider;

    public DividerLineHolder(@NonNull final ItemAdapter adapter,
                             @NonNull final ViewGroup parentView) {
        super(adapter, parentView, R.layout.horizontal_line_divider);
        divider = findView(itemView, R.id.horizontal_line_divider);
    }

    /**
     * @param margin left, right
     */
    @Override
    protected boolean bindItemWithController(@NonNull final Pair<Integer, Integer> margin,
                                             @NonNull final LayoutInflater inflater,
                                             @NonNull final ModelHost modelHost,
                                             @NonNull final ModelView modelView) {
        // The cast requires the divider's parent in the layout to be a LinearLayout; any other
        // parent makes binding throw ClassCastException.
        LinearLayout.LayoutParams layoutParams
                = (LinearLayout.LayoutParams) divider.getLayoutParams();
        // First is the left margin and second the right; top and bottom margins are reset to 0 on
        // every bind.
        layoutParams.setMargins(margin.getFirst(), 0, margin.getSecond(), 0);
        // Assigning the params again makes the view pick up the new margins, because editing them
        // in place does not by itself request a new layout.
        divider.setLayoutParams(layoutParams);
        divider.invalidate();
        return false;
    }
}
