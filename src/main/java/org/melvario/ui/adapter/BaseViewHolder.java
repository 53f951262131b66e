package org.melvario.ui.adapter;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.melvario.ui.ActivityProvider;

import java.lang.ref.WeakReference;

/**
 * derived from {@link RecyclerView.ViewHolder}
 *
 * @param <D> data type
 * @param <A> owning adapter/controller
 */
public abstract class BaseViewHolder<D, A extends DataSource> extends RecyclerView.ViewHolder {
	
	private final View root;
	/**
	 * Held weakly so a recycled holder does not keep the adapter alive; getOwner may return null.
	 */
	private final WeakReference<A> owner;
	
	/**
	 * @param owner parent
	 * @param parent layout parameter
	 * @param layoutId layout id
	 */
	@SuppressWarnings("unchecked")
	public BaseViewHolder(@NonNull A owner, @NonNull ViewGroup parent, int layoutId) {
		// When parent is the RecyclerView, the inflated layout becomes itemView. Otherwise parent
		// itself is itemView and the layout is added into it below. Inflating against parent without
		// attaching keeps the layout params from the XML root.
		super(RecyclerView.class.isInstance(parent) ?
		      // layout apply to parameter
		      LayoutInflater.from(parent.getContext()).inflate(layoutId,
		                                                       parent, false) :
		      // layout apply to view itself
		      parent);
		if (RecyclerView.class.isInstance(parent)) {
			// set the whole view
			root = itemView;
		} else {
			// append view to parameter
			root = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
			// The added child fills the parent's width and wraps its own height.
			parent.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// attach controller
		this.owner = new WeakReference<>(owner);
	}

	public final View getRoot() {
		return root;
	}
	
	public final <E extends View> E findView(@NonNull View parent, @IdRes int id) {
		return parent.findViewById(id);
	}
	
	@Nullable
	protected A getOwner() {
		return owner.get();
	}
	
	@Nullable
	@SuppressWarnings("unchecked")
	protected <V> V getControllerValue() {
		A adapter = getOwner();
		return adapter == null ? null : (V)adapter.getController();
	}
	
	@Nullable
	@SuppressWarnings("unchecked")
	public D getCurrentItem() {
		A owner = getOwner();
		if (owner == null) return null;
		
		int pos = getAdapterPosition();
		// getAdapterPosition gives -1 while the holder is unbound or awaiting layout; no item is
		// looked up then.
		if (pos < 0) return null;
		
		return (D)owner.getItem(pos);
	}
	
	/**
	 * Auto check the abnormal case: if control be destroyed
	 */
	@SuppressWarnings("unchecked")
	protected boolean bindItemSafely(@NonNull D data, @NonNull LayoutInflater inflater) {
		// The controller must implement ActivityProvider, or this cast throws. A missing
		// controller or host activity skips binding and reports it as done.
		final ActivityProvider controller = getControllerValue();
		// destroyed
		if (controller == null) return true;
		// detached from activity
		if (controller.provideActivity() == null) return true;
		
		// normal bind
		return bindItem(data, inflater, controller);
	}
	
	/**
	 * do something after item set to the holder, all have been done while returns <code>true</code>.
	 */
	protected abstract boolean bindItem(@NonNull D data, @NonNull LayoutInflater inflater,
	                                    @NonNull ActivityProvider controller);
	
}
