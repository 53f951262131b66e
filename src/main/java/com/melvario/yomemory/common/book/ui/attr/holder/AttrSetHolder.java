/*
 * Displays a list attribute as a wrapping set of chips in a TagFlowLayout. Each bind installs a
 * fresh TagAdapter over the item's list, and the adapter inflates one chip per entry and labels it
 * through TagUtils according to the type of the entry's data.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.melvario.model.DynamicObject;
import org.melvario.model.EnumItem;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrSetHolder extends AttrItemView<AttrItem.ItemListAttr<AttrItem.AbstractAttr>> {
	private final TagFlowLayout tagBox;

	public AttrSetHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
		super(dataSource, parent, R.layout.attr_set);
		tagBox = (TagFlowLayout) findView(itemView, R.id.attr_set_box);
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	public boolean onBind(@NonNull AttrItem.ItemListAttr<AttrItem.AbstractAttr> attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		tagBox.setAdapter(new TagAdapter<AttrItem.AbstractAttr>(attr.getData()) {
			@Override
			public View getView(final FlowLayout parent, final int position,
			                    final AttrItem.AbstractAttr item) {
				LayoutInflater mInflater = LayoutInflater.from(itemView.getContext());
				// Inflated with a null parent, so the layout params declared on the chip layout's
				// root are not applied.
				View v = mInflater.inflate(R.layout.attr_set_item, null);
				TextView tv = (TextView) v.findViewById(R.id.attr_set_item_text);
				final Object data = item.getData();
				// Labels depend on type: DynamicObject and EnumItem each use their own
				// TagUtils.toText overload. Any other value, including null, since
				// isInstance(null) is false, gets an empty label rather than failing.
				if (DynamicObject.class.isInstance(data)) {
					tv.setText(TagUtils.toText((DynamicObject) data));
				} else if (EnumItem.class.isInstance(data)) {
					tv.setText(TagUtils.toText((EnumItem) data));
				} else {
					tv.setText("");
				}
				// Every chip gets the bg_tip background, whatever its data.
				v.setBackgroundResource(R.drawable.bg_tip);
				return v;
			}
		});
		return false;
	}
}
