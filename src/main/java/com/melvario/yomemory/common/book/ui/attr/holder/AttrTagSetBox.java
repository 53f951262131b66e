/*
 * Shows a list of boolean attributes as chips in a flow layout, one per attribute, labelled with
 * the attribute name. Its background marks whether the value is true or false.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrTagSetBox extends AttrItemView<AttrItem.EmptyListAttr> {
    private final TagFlowLayout flowLayout;

    public AttrTagSetBox(@NonNull DataSource dataSource, @NonNull ViewGroup layout) {
        super(dataSource, layout, R.layout.attr_set);
        // The flow layout is looked up once here and reused on each bind.
        flowLayout = (TagFlowLayout) findView(itemView, R.id.attr_set_box);
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    public boolean onBind(@NonNull AttrItem.EmptyListAttr item, @NonNull ModelHost host,
                          @NonNull ModelView view) {
        // A new adapter is built on every bind, which replaces the chips from the previous item.
        final TagAdapter<AttrItem.BooleanAttr> adapter = new TagAdapter<AttrItem.BooleanAttr>(item
                .getData()) {
            @Override
            public View getView(FlowLayout parent, int position, AttrItem
                    .BooleanAttr t) {
                final View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.attr_set_item, null);
                final TextView textView = (TextView) view.findViewById(R.id.attr_set_item_text);
                textView.setText(t.source.getName());
                // A true value gets the enabled background and false gets the disabled one; the
                // text is the same either way.
                if (t.getData()) {
                    view.setBackgroundResource(R.drawable.bool_enable_bg);
                } else {
                    view.setBackgroundResource(R.drawable.bool_disable_bg);
                }
                return view;
            }
        };
        final TagFlowLayout flowLayout = this.flowLayout;
        flowLayout.setAdapter(adapter);
        return false;
    }
}
