/*
 * Binds the add row of an attribute list: tapping its add button asks the listener to open the
 * detail of the YoClass carried by the bound item.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.model.YoClass;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrAddHolder extends AttrItemView<AttrItem.DataAttr<YoClass>> {
	private final View addButton;
	@NonNull
	private final AttrActionListener listener;

	public AttrAddHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
						 @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_yo_add_item);
		this.listener = listener;
		addButton = findView(itemView, R.id.tag_add_btn_box);
	}

	@Override
	public boolean onBind(@NonNull final AttrItem.DataAttr<YoClass> attr, @NonNull ModelHost host,
						  @NonNull ModelView modelView) {
		// The click listener is replaced on each bind, so a reused row always opens the class of
		// the item bound most recently.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openObjectDetail(attr.getData());
			}
		});
		return false;
	}
}
