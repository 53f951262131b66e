/*
 * Binds a compact summary row for a DynamicObject. The value text comes from
 * TagUtils.buildItemText, using the book, the context, the object and the tag cache, and tapping
 * the link view forwards the object to the listener's openTagDetail. getTitleResId returns 0, and
 * onBind always returns false.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;

import org.melvario.model.DynamicObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrYoOverviewHolder extends AttrItemView<AttrItem.KeyAttr<DynamicObject>> {
	private final View linkView;
	@NonNull
	private final AttrActionListener listener;
	private final TagCache tagHelper;
	private final TextView valueText;

	public AttrYoOverviewHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
								@NonNull TagCache tagHelper, @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_yo_overview_item);
		this.tagHelper = tagHelper;
		this.listener = listener;
		linkView = findView(itemView, R.id.yo_overview_link);
		valueText = (TextView) findView(itemView, R.id.yo_overview_value);
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	public boolean onBind(@NonNull AttrItem.KeyAttr<DynamicObject> attr, @NonNull ModelHost host,
						  @NonNull ModelView modelView) {
		final BookScreen popView = (BookScreen) modelView;
		final BookAccessor book = popView.getBook();
		final DynamicObject object = attr.getData();
		// The link handler is set again on each bind, so it captures the current item's object
		// rather than one from an earlier bind of the same view.
		linkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openTagDetail(object);
			}
		});
		valueText.setText(
				TagUtils.buildItemText(book, itemView.getContext(), object, tagHelper));
		return false;
	}
}
