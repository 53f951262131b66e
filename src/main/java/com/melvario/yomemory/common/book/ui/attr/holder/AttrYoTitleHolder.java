/*
 * Binds the heading row of a DynamicObject: tapping the title box opens the object's attribute
 * detail, and an icon is drawn from the first renderer feature the book's layer store holds for
 * it. Features are tried in a fixed order, ICON, then MARKER, then INNER through bindInnerImage,
 * and the cache's result becomes onBind's return value. When the object has none of the three, the
 * icon view is hidden and false is returned.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrYoTitleHolder extends AttrItemView<AttrItem.KeyAttr<DynamicObject>> {

	private final View arrowView;

	@NonNull
	private final AttrActionListener listener;

	private final SimpleDraweeView iconView;

	private final View titleBox;

	protected AttrYoTitleHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
	                            @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_yo_title_item);
		this.listener = listener;
		titleBox = findView(itemView, R.id.attr_title_box);
		iconView = (SimpleDraweeView) findView(itemView, R.id.attr_icon);
		arrowView = findView(itemView, R.id.attr_link_arrow);
	}

	@Override
	public boolean onBind(@NonNull final AttrItem.KeyAttr<DynamicObject> attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		final DynamicObject object = attr.data;
		final BookDependentPage popView = (BookDependentPage) modelView;
		final BookAccessor book = popView.getBook();
		final LayerManager layerManager = book.getRatingConfig().getStore();
		// All three lookups run before any binding, although only the first present feature is
		// used.
		boolean hasIcon = layerManager.containsFeature(RendererType.ICON, object);
		boolean hasMarker = layerManager.containsFeature(RendererType.MARKER, object);
		boolean hasInner = layerManager.containsFeature(RendererType.INNER, object);
		// Icon and arrow are made visible on every bind, which undoes the GONE left by an earlier
		// bind of a featureless object in a reused view.
		iconView.setVisibility(View.VISIBLE);
		arrowView.setVisibility(View.VISIBLE);
		titleBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cast throws ClassCastException unless the object implements
				// MutableObject.MutableObjectHolder.
				listener.openAttrDetail((MutableObject.MutableObjectHolder) object);
			}
		});
		// Example: an object with both ICON and MARKER features binds only the ICON image, because
		// the first match returns.
		if (hasIcon) {
			return book.getCache()
					.bindImage(popView.getHostActivity(), object, RendererType.ICON, iconView,
							8);
		}
		if (hasMarker) {
			return book.getCache()
					.bindImage(popView.getHostActivity(), object, RendererType.MARKER, iconView,
							8);
		}
		if (hasInner) {
			return book.getCache()
					.bindInnerImage(popView.getHostActivity(), object, iconView, 8,
							null);
		}
		iconView.setVisibility(View.GONE);
		return false;
	}
}
