/*
 * Row holder that only inflates the horizontal_shadow_up layout and shows it unchanged for any
 * bound String.
 */
package com.melvario.yomemory.common.ui.decoration;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

public class ShadowUpHolder extends ItemAdapter.ItemViewHolder<String, ItemAdapter> {

    public ShadowUpHolder(@NonNull final ItemAdapter adapter,
                          @NonNull final ViewGroup parentView) {
        super(adapter, parentView, R.layout.horizontal_shadow_up);
    }

    /**
     * Binding ignores the id, inflater and model arguments, so a row looks the same whatever data
     * the adapter gives it, and it returns false.
     */
    @Override
    protected boolean bindItemWithController(@NonNull final String id,
                                             @NonNull final LayoutInflater inflater,
                                             @NonNull final ModelHost modelHost,
                                             @NonNull final ModelView modelView) {
        return false;
    }
}
