/*
 * Edits the list of new routes held by a TrackUriInfo. createAdapter delegates to
 * createListAdapter, and its adapter turns each route of the model's info list into one row, in
 * order. Each row is bound by the inherited editor holder, which this code feeds only with view
 * ids from tracklist_edit_listitem. Row actions go to a GpsListEditorView.ItemActionHandler built
 * from the same presenter.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsListEditorView;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

public class TrackListEditPresenter
		extends GpsListEditorView<GpsItem.NewRoute, TrackUriInfo> {
	///////////////////////////////////////////////////////////////////////////
	// View Model Presenter
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected ItemAdapter createAdapter() {
		return createListAdapter();
	}

	public TrackListEditPresenter(final TrackListEditorPage wrapper) {
		super(wrapper);
	}

	protected TrackListEditAdapter createListAdapter() {
		return new TrackListEditAdapter(this);
	}

	@Override
	public void onDestroyView() {
	}

	///////////////////////////////////////////////////////////////////////////
	// Adapter
	///////////////////////////////////////////////////////////////////////////
	private static class TrackListEditAdapter extends ListPresenter<GpsItem.NewRoute,
			TrackUriInfo, TrackListEditPresenter> {

		private TrackListEditAdapter(@NonNull final TrackListEditPresenter model) {
			// The same presenter serves as the adapter's model and as the target of the row action
			// handler.
			super(model, new GpsListEditorView.ItemActionHandler(model));
		}

		@Override
		protected TrackListEditViewHolder createHolder(
				@NonNull final Class viewClass, @NonNull final TrackListEditPresenter model,
				@NonNull final ViewGroup parent, @NonNull final ViewGroup.LayoutParams layoutParams) {
			// viewClass is ignored because buildItems only creates items of
			// TrackListEditViewHolder type, so every row gets this holder.
			return TrackListEditViewHolder.create(this, parent);
		}

		@Override
		@NonNull
		protected List<? extends ViewTypeItem<GpsItem.NewRoute>> buildItems(@NonNull final TrackUriInfo model) {
			final List<ViewTypeItem<GpsItem.NewRoute>> items = new ArrayList<>();
			// An empty info list yields an empty item list, not null, as the @NonNull return
			// requires.
			for (final GpsItem.NewRoute gpsItem : model.getInfoList()) {
				items.add(new ViewTypeItem<>(TrackListEditViewHolder.class, gpsItem));
			}
			return items;
		}
	}

	///////////////////////////////////////////////////////////////////////
	// View Holder
	///////////////////////////////////////////////////////////////////////
	private static class TrackListEditViewHolder
			extends GpsListEditorView.ItemHolder<GpsItem.NewRoute, TrackListEditAdapter> {
		TrackListEditViewHolder(final TrackListEditAdapter viewAdapter, final ViewGroup parent) {
			super(viewAdapter, parent, R.layout.tracklist_edit_listitem);
		}

		private static TrackListEditViewHolder create(
				@NonNull final TrackListEditAdapter viewAdapter,
				@NonNull final ViewGroup parent) {
			return new TrackListEditViewHolder(viewAdapter, parent);
		}

		@Override
		protected boolean bindItemWithController(
				@NonNull final GpsItem.NewRoute item,
				@NonNull final LayoutInflater inflater,
				@NonNull final ModelHost model,
				@NonNull final ModelView modelView) {
			return super.bindItemWithController(item, inflater, model, modelView);
		}

		@Override
		protected int getTitleViewId() {
			// These four ids name views inside tracklist_edit_listitem, the layout passed to super
			// in the constructor.
			return R.id.gps_info_name;
		}

		@Override
		protected int getSubtitleViewId() {
			return R.id.gps_info_desc;
		}

		@Override
		protected int getEditViewId() {
			return R.id.gps_info_edit;
		}

		@Override
		protected int getRemoveViewId() {
			return R.id.gps_info_remove;
		}
	}
}
