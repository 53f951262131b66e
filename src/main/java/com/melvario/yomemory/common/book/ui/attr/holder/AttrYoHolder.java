/*
 * Binds one DynamicObject attribute row, in either a text or an icon form, with a detail button
 * that passes the object to the listener's openTagDetail. Enabled items show text from TagUtils,
 * falling back to the object's display name. Other items try to render the object's ICON feature
 * through the book cache, and show TagUtils.buildItemText text whenever no icon gets bound.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.DynamicObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.util.ObjectUtils;

public class AttrYoHolder extends AttrItemView<AttrItem.LocationAttr> {
	@NonNull
	private final AttrActionListener listener;

	private final TagCache tagHelper;

	private final View detailButton;

	private final View iconBox;

	private final SimpleDraweeView iconView;

	private final TextView valueText;

	private final boolean overView;

	/**
	 * When overView is true, the indent and name views are hidden here, and the name view is
	 * hidden again on each bind.
	 */
	public AttrYoHolder(final boolean overView, @NonNull DataSource dataSource,
	                    @NonNull ViewGroup parent, @NonNull TagCache tagHelper,
	                    @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_yo_item);
		this.tagHelper = tagHelper;
		this.listener = listener;
		this.overView = overView;
		detailButton = findView(itemView, R.id.tag_attr_detail_btn);
		iconBox = findView(itemView, R.id.tag_attr_icon_box);
		iconView = (SimpleDraweeView) findView(itemView, R.id.tag_attr_icon);
		valueText = (TextView) findView(itemView, R.id.tag_attr_value);
		if (overView) {
			findView(itemView, R.id.tag_attr_indent).setVisibility(View.GONE);
			findView(itemView, R.id.tag_attr_name).setVisibility(View.GONE);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.id.tag_attr_name;
	}

	@Override
	public boolean onBind(@NonNull AttrItem.LocationAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		if (overView) {
			findView(itemView, R.id.tag_attr_name).setVisibility(View.GONE);
		}
		final BookScreen popView = (BookScreen) modelView;
		final BookAccessor book = popView.getBook();
		final DynamicObject object = attr.getData();
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openTagDetail(object);
			}
		});
		// Enabled branch: the icon box is hidden and the text is shown. Example: if
		// TagUtils.toText returns empty text, the name from TagUtils.getDisplayName is shown
		// instead.
		if (attr.getEnabled()) {
			iconBox.setVisibility(View.GONE);
			valueText.setVisibility(View.VISIBLE);
			String text = TagUtils.toText(object);
			if (ObjectUtils.isEmpty(text)) {
				text = TagUtils.getDisplayName(itemView.getContext(), object);
			}
			valueText.setText(text);
		} else {
			iconView.setVisibility(View.VISIBLE);
			iconBox.setVisibility(View.VISIBLE);
			// The text is cleared first so that a reused row does not keep the previous object's
			// text when the icon is bound.
			valueText.setText(null);
			boolean rendered = false;
			// bindImage is attempted only when the rating store holds an ICON feature for this
			// object. Its boolean result decides between icon and text, and 8 is passed through as
			// given.
			if (book.getRatingConfig()
					.getStore()
					.containsFeature(RendererType.ICON, object)) {
				rendered = book.getCache()
						.bindImage(popView.provideActivity(), object, RendererType.ICON,
								iconView, 8);
			}
			if (!rendered) {
				iconBox.setVisibility(View.GONE);
				valueText.setText(TagUtils.buildItemText(book, itemView.getContext(), object, tagHelper));
			}
			// Exactly one of icon and text stays visible: rendered true hides the text, while
			// false has already hidden the icon box and filled in the built text.
			valueText.setVisibility(rendered ? View.GONE : View.VISIBLE);
		}
		return false;
	}
}
