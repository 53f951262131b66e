/*
 * Row holder that only inflates the horizontal_shadow_down layout; the bound String is ignored, so
 * every row looks the same.
 */
package com.melvario.yomemory.common.ui.decoration;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

public class ShadowDownHolder extends ItemAdapter.ItemViewHolder<String, ItemAdapter> {

    public ShadowDownHolder(@NonNull final ItemAdapter adapter,
            @NonNull final ViewGroup parentView) {
        super(adapter, parentView, R.layout.horizontal_shadow_down);
    }

    /**
     * Nothing depends on the data; binding leaves the inflated shadow untouched and returns false.
     */
    @Override
    protected boolean bindItemWithController(@NonNull final String id,
            @NonNull final LayoutInflater inflater, @NonNull final ModelHost modelHost,
            @NonNull final ModelView modelView) {
        return false;
    }
}
