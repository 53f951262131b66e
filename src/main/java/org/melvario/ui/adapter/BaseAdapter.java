package org.melvario.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.melvario.ui.ActivityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose item (host) needs only to be an ActivityProvider, such as a pick dialog. Rows are
 * made by createViewHolder. A click on a row goes to the click handlers in the order they were
 * added; when none of them takes it, the binder gets it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseAdapter extends ItemAdapter {

	@Nullable
	private Binder binder;
	private final List<ClickHandler> clickHandlers = new ArrayList<>();

	protected BaseAdapter(@NonNull ActivityProvider item) {
		super(item);
	}

	public abstract BaseViewHolder createViewHolder(ViewGroup parent, int viewType,
	                                                @NonNull ActivityProvider item,
	                                                @NonNull LayoutInflater inflater);

	@Override
	protected final BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType,
	                                                    @NonNull ActivityProvider host,
	                                                    @NonNull LayoutInflater inflater) {
		return createViewHolder(parent, viewType, host, inflater);
	}

	/**
	 * The adapter item, null once it is gone.
	 */
	@Nullable
	public <T extends ActivityProvider> T getAdapterItem() {
		return (T) getHost();
	}

	/**
	 * The adapter item as the view that shows the list, null once it is gone.
	 */
	@Nullable
	public <T extends ActivityProvider> T getView() {
		return getAdapterItem();
	}

	public void setBinder(@Nullable Binder binder) {
		this.binder = binder;
	}

	public void addClickHandler(@NonNull ClickHandler handler) {
		clickHandlers.add(handler);
	}

	@Override
	public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRowClick(holder.getAdapterPosition(), view);
			}
		});
	}

	private void onRowClick(int position, @NonNull View view) {
		final ActivityProvider item = getAdapterItem();
		// A row being removed or an adapter item that is gone takes no click.
		if (item == null || position < 0) return;
		final Object data = getItem(position);
		for (ClickHandler handler : clickHandlers) {
			if (handler.onItemClick(position, data, item, view)) return;
		}
		if (binder != null) binder.bindSelection(position, data, item);
	}

	/**
	 * Handles a click on a row; returning true keeps the click from later handlers and the binder.
	 */
	public abstract static class ClickHandler<D, V> {

		public ClickHandler(@NonNull V host) {
		}

		public abstract boolean onItemClick(int position, D item, @NonNull V host, @NonNull View view);
	}

	/**
	 * Gets the clicks on rows that no click handler took. The item and list are those the binder is
	 * made for; the adapter hands each call its current item, so neither is kept here.
	 */
	public static class Binder<D, V> {

		public Binder(@NonNull V item, @NonNull RecyclerView recyclerView) {
		}

		public void bindSelection(int position, D object, @NonNull V item) {
		}
	}
}
