/*
 * Binds a boolean attribute to a titled switch and reports each user toggle to its callback with
 * the attribute and the new state. The stored string value is read as a boolean, with false passed
 * as the fallback.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.ListPresenter;

import org.melvario.model.AttributeMeta;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class BoolAttrEditHolder<A extends ListPresenter<BaseAttrEditItem, ?, ?>>
        extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, A> {

    private TextView titleView;
    private SwitchCompat switchView;
    private final BoolAttrCallback listener;

    public BoolAttrEditHolder(@NonNull A parent, @NonNull ViewGroup parentGroup, BoolAttrCallback listener) {
        super(parent, parentGroup, R.layout.tag_attr_edit_bool_item);
        this.listener = listener;
        titleView = findView(itemView, R.id.tag_attr_edit_title);
        switchView = findView(itemView, R.id.tag_attr_edit_value_bool);
    }

    public static <A extends ListPresenter<BaseAttrEditItem, ?, ?>> BoolAttrEditHolder<?> create(@NonNull A parent,
            @NonNull ViewGroup parentGroup, BoolAttrCallback listener) {
        return new BoolAttrEditHolder<>(parent, parentGroup, listener);
    }

    @Override
    protected boolean bindItemWithController(@NonNull final BaseAttrEditItem item, @NonNull LayoutInflater inflater,
            @NonNull ModelHost model, @NonNull ModelView view) {
        titleView.setText(item.getAttr().getName());
        // The old listener is detached before the state is set, so binding a recycled view does
        // not report a change for the previous item or save a value the user never touched.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(ObjectUtils.toBoolean(item.getValue(), false));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the attribute from this bind's item, so each toggle reports the attribute
                // currently shown.
                listener.onCheckedChange(item.getAttr(), isChecked);
            }
        });
        // Returns false after a full bind, the same as the array holder does.
        return false;
    }

    public interface BoolAttrCallback {
        void onCheckedChange(@NonNull AttributeMeta attr, boolean value);
    }
}
