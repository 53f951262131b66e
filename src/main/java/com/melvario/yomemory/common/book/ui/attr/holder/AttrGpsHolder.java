/*
 * Renders a GPS attribute row showing the bound position as its address, or as longitude and
 * latitude through a string pattern when the address is empty. Rows with a non-empty position get
 * a visible arrow and a detail button that forwards the position to the listener's openLocation.
 * Rows without one hide the arrow and have their click handler cleared.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;

import org.melvario.location.Position3D;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.util.ObjectUtils;

public class AttrGpsHolder extends AttrItemView<AttrItem.EmptyAttr> {

	private final View arrowView;

	private final View detailButton;

	@NonNull
	private final AttrActionListener listener;

	private final TextView valueText;

	protected AttrGpsHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
	                        @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_gps_item);
		this.listener = listener;
		valueText = (TextView) findView(itemView, R.id.tag_attr_value);
		arrowView = findView(itemView, R.id.tag_attr_gps_arrow);
		detailButton = findView(itemView, R.id.tag_attr_detail_btn);
	}

	@Override
	public boolean onBind(@NonNull AttrItem.EmptyAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		final Position3D position = attr.getData();
		final boolean isPosition = !Position3D.isEmpty(position);
		BookDependentPage popView = (BookDependentPage) modelView;

		// Example: a position with an empty address but non-empty coordinates shows
		// location_gps_pattern text, longitude first and then latitude. An empty position with no
		// address returns true at once, before the text, arrow or click handler are touched, so a
		// reused view keeps whatever the last bind left.
		String valueText = position != null ? position.getAddress() : null;
		if (ObjectUtils.isEmpty(valueText)) {
			if (!isPosition) {
				return true;
			}
			valueText = popView.getString(R.string.location_gps_pattern, position.getLongitude(),
					position.getLatitude());
		}
		this.valueText.setText(valueText);

		if (!isPosition) {
			arrowView.setVisibility(View.GONE);
			detailButton.setOnClickListener(null);
		} else {
			arrowView.setVisibility(View.VISIBLE);
			detailButton.setClickable(false);
			detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.openLocation(position);
				}
			});
		}
		return false;
	}
}
