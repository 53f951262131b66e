package org.melvario.ui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.melvario.ui.ActivityProvider;

import java.lang.ref.WeakReference;

/**
 * RecyclerView adapter of a host (a view or page): rows are bound through bindViewHolder, and a
 * click or long click on a row is handed to the listeners with the row's item.
 *
 * @param <V> host type
 */
public abstract class ItemAdapterBase<V> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ClickListener<D, V> {
		void onItemClick(@NonNull V host, @Nullable D item, int position);
	}

	public interface LongClickListener<D, V> {
		boolean onItemLongClick(@NonNull V host, @Nullable D item, int position);
	}

	/**
	 * Held weakly, so the adapter does not keep a closed page alive.
	 */
	private final WeakReference<V> host;
	@Nullable
	private final ClickListener clickListener;
	@Nullable
	private final LongClickListener longClickListener;

	protected ItemAdapterBase(@NonNull V host, @Nullable ClickListener clickListener,
	                          @Nullable LongClickListener longClickListener) {
		this.host = new WeakReference<>(host);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	@Nullable
	public V getHost() {
		return host.get();
	}

	@Nullable
	public V getController() {
		return getHost();
	}

	public abstract <D> D getItem(int position);

	public abstract void bindViewHolder(BaseViewHolder holder, int position);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((BaseViewHolder) holder, position);
	}

	/**
	 * Inflater of the host's activity; null once the host or its activity is gone.
	 */
	@Nullable
	public LayoutInflater getLayoutInflater() {
		V v = getHost();
		Activity activity = ActivityProvider.class.isInstance(v) ? ((ActivityProvider) v).provideActivity() : null;
		return activity == null ? null : LayoutInflater.from(activity);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		if (clickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V v = getHost();
					int position = holder.getAdapterPosition();
					if (v != null && position >= 0) clickListener.onItemClick(v, getItem(position), position);
				}
			});
		}
		if (longClickListener != null) {
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					V v = getHost();
					int position = holder.getAdapterPosition();
					return v != null && position >= 0 && longClickListener.onItemLongClick(v, getItem(position), position);
				}
			});
		}
	}
}
