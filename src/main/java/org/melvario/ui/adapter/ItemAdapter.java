package org.melvario.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.ActivityProvider;
import org.melvario.util.LogUtil;

/**
 * The bind paths below cast holders to VH unchecked. The host is a ModelHost for lists of a page,
 * or only an ActivityProvider for pick lists of a dialog (see BaseAdapter).
 */
public abstract class ItemAdapter<D, V extends ActivityProvider, VH extends BaseViewHolder<D, ?>>
	extends ItemAdapterBase<V>
	implements DataSource<V> {
	
	@Override
	public void bindViewHolder(BaseViewHolder holder, int position) {
		// Both bind entry points route to bindItem, so a holder of another type throws
		// ClassCastException.
		bindItem((VH)holder, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((VH)holder, position);
	}

	/**
	 * Rows are made by createItemViewHolder with the host and an inflater of the list's context.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType, getHost(), LayoutInflater.from(parent.getContext()));
	}

	protected abstract VH createItemViewHolder(ViewGroup parent, int viewType, @NonNull V host,
	                                           @NonNull LayoutInflater inflater);

	/**
	 * All args must not be <code>null</code>.
	 */
	protected ItemAdapter(@NonNull V host) {
		this(host, null);
	}
	
	protected ItemAdapter(@NonNull V host, @Nullable ClickListener<D, V> clickListener) {
		this(host, clickListener, null);
	}

	protected ItemAdapter(@NonNull V host, @Nullable ClickListener<D, V> clickListener,
	                      @Nullable LongClickListener<D, V> longClickListener) {
		super(host, clickListener, longClickListener);
	}
	
	public void bindItem(VH holder, int position) {
		// Any bind failure is logged and swallowed, so one bad item does not stop the list
		// refreshing. The log tag falls back to "ListAdapter" when there is no controller.
		try {
			holder.bindItemSafely(getItem(position), getLayoutInflater());
		} catch (Exception e) {
			ModelView controller = getHostOwner();
			LogUtil.error(controller == null ? "ListAdapter" : controller.getName(),
			              "refresh list view item failed", e);
		}
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public <CTRL> CTRL getHostOwner() {
		// Returns the host's owner, or null when the host is gone or owns no page.
		final V host = getHost();
		return host instanceof ModelHost ? (CTRL)((ModelHost)host).getOwner() : null;
	}
	
	public static abstract class ItemViewHolder<D, A extends DataSource> extends BaseViewHolder<D, A> {

		public ItemViewHolder(@NonNull A controller, @NonNull ViewGroup parent, int layoutId) {
			super(controller, parent, layoutId);
		}
		
		@SuppressWarnings("unchecked")
		protected <CTRL> CTRL getController() {
			// Null when the adapter or its controller is gone.
			final ModelHost host = (ModelHost)getControllerValue();
			return host == null ? null : (CTRL)host.getOwner();
		}
		
		@Override
		protected final boolean bindItem(@NonNull D data, @NonNull LayoutInflater inflater,
		                                 @NonNull ActivityProvider controller) {
			// The controller must be both an ActivityProvider and a ModelHost.
			@SuppressWarnings("unchecked")
			final ModelHost host = (ModelHost)controller;
			@SuppressWarnings("unchecked")
			final ModelView owner = host.getOwner();
			// No owner means nothing to bind to; it reports done without binding.
			if (owner == null) return true;
			return bindItemWithController(data, inflater, host, owner);
		}

		protected abstract boolean bindItemWithController(@NonNull D data,
		                                                  @NonNull LayoutInflater inflater,
		                                                  @NonNull ModelHost host,
		                                                  @NonNull ModelView owner);
		
	}
	
	/**
	 * Click listener of the rows of one list (host and list name where it is used), handed to the
	 * adapter's constructor; the adapter passes a click on as onItemClick(position, item, host).
	 */
	public static abstract class ItemClickHandler<D, V> implements ClickListener<D, V> {

		public ItemClickHandler(@NonNull V host, @NonNull RecyclerView list) {
		}

		@Override
		public final void onItemClick(@NonNull V host, @Nullable D item, int position) {
			onItemClick(position, item, host);
		}

		public abstract void onItemClick(int position, D item, @NonNull V host);
	}
}
