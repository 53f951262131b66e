/*
 * Shows the books of one status as a three-column grid of pickable items. The column width is a
 * third of the screen width, and each item is four thirds of a column tall. On a model event the
 * view rebuilds its adapter, grid layout and scroll listener only when the model is showing for
 * the first time or is loadable. It restores the saved scroll position on every event. The adapter
 * takes its book list from the model once, when it is created. Each holder binds the title, the
 * author name, the checked state for the book's sequence and a local cover image.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickView;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import org.melvario.mvc.Model;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.Selectable2;
import org.melvario.ui.ViewBinder;

import java.io.File;
import java.util.List;

/**
 * presents the books of a status as a pickable grid.
 */
public class BookPickListView extends PickView<Long, BookStatusPicker> {
	private final int itemHeight;
	private final int columnWidth;
	private RecyclerView recyclerView;
	private ScrollStateSaver scrollHelper;

	protected BookPickListView(@NonNull BookPickPage owner) {
		super(owner);
		final DisplayMetrics dm = owner.getResources().getDisplayMetrics();
		// Integer arithmetic. For example, a 1080 px wide screen gives 360 px columns and 480 px
		// tall items.
		this.columnWidth = dm.widthPixels / 3;
		this.itemHeight = columnWidth * 4 / 3;
	}

	@Override
	public ViewGroup createView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup) {
		final ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.common_list_view, null);
		recyclerView = (RecyclerView) findView(layout, R.id.common_ListView);
		return layout;
	}

	@Override
	public void onModelEvent(Model.BaseEvent e) {
		// The owner page or its activity may already be gone when an event arrives, in which case
		// nothing is updated.
		final BookPickPage thisPage = (BookPickPage) getOwner();
		if (null == thisPage) {
			return;
		}
		final FragmentActivity activity = thisPage.getHostActivity();
		if (null == activity) {
			return;
		}
		final BookStatusPicker model = getModel();
		// Otherwise the existing adapter and its book list are kept, and only the scroll position
		// is restored.
		if (model.isFirstShow() || model.isLoadable()) {
			model.markShown();
			model.clearChanges();
			// A new adapter is the only way a changed book list reaches the grid, because the
			// adapter reads the list only in its constructor.
			final BookPickAdapter adapter = new BookPickAdapter(this, recyclerView);
			recyclerView.setAdapter(adapter);
			RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 3);
			recyclerView.setLayoutManager(layoutManager);

			// The previous saver is removed before a new one is attached, so rebuilds do not pile
			// up scroll listeners on the same list.
			if (null != scrollHelper) {
				recyclerView.removeOnScrollListener(scrollHelper);
			}
			scrollHelper = new ScrollStateSaver(recyclerView);
			recyclerView.addOnScrollListener(scrollHelper);
		}
		scrollHelper.restorePosition();
	}

	@Override
	public void onDestroyView() {

	}


	private class BookPickViewHolder extends PickViewHolder<Long, Book, BookStatusPicker, BookPickListView,
			BookPickAdapter> {
		private final TextView nameView;
		private final TextView descView;
		private final ImageView coverView;
		private final Selectable2 selectionBox;

		protected BookPickViewHolder(BookPickAdapter adapter, ViewGroup parent, boolean selectable) {
			super(adapter, parent, R.layout.book_list_pick_item, selectable);
			nameView = (TextView) findView(itemView, R.id.book_list_item_book_name);
			descView = (TextView) findView(itemView, R.id.book_list_item_book_desc);
			coverView = (ImageView) findView(itemView, R.id.book_list_item_front_cover);
			// The selector is built from the item box and the radio and check views. It receives
			// the negation of the holder's selectable flag, which the adapter sets from the
			// picker's single setting.
			selectionBox = ViewBinder.build(itemView, !selectable, R.id.book_list_item_box, R.id
							.book_list_pick_radio_view,
					R.id.book_list_pick_check_view);
			attachHeightListener(itemView);
		}

		protected void attachHeightListener(@NonNull final View mainLayout) {
			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself on the first layout, so the fixed item
							// height is applied once per holder view.
							mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
							params.height = itemHeight;
							mainLayout.setLayoutParams(params);
						}
					});
		}

		@Nullable
		@Override
		public Selectable2 getSelector() {
			return selectionBox;
		}

		@Override
		protected boolean bindData(@NonNull Book item, @NonNull LayoutInflater layoutInflater, @NonNull
		BookPickListView owner) {
			nameView.setText(item.getDisplayTitle(itemView.getContext()));
			descView.setText(item.getAuthorInfo().getName());
			// The checked state is read from the model by the book's sequence, which is also the
			// adapter's key.
			selectionBox.setChecked(BookPickListView.this.getModel().isSelected(item.getSequence()));
			final File frontCover = BookFileUtil.getCoverImageFile(item);
			final Uri coverUri;
			// A missing cover file gives a null URI, which clears the image. A recycled holder
			// therefore does not keep the previous book's cover.
			if (null == frontCover || !frontCover.exists()) {
				coverUri = null;
			} else {
				coverUri = Uri.fromFile(frontCover);
			}
			coverView.setImageURI(coverUri);
			return false;
		}
	}

	private class BookPickAdapter extends PickAdapter<Long, Book, BookStatusPicker, BookPickListView, BookPickViewHolder> {

		@NonNull
		private final List<Book> bookList;

		protected BookPickAdapter(@NonNull BookPickListView view, @NonNull RecyclerView list) {
			super(view, (BookPickPage) view.getOwner(), list);
			// The list is taken once from the install manager through the model. Later changes
			// appear only when onModelEvent builds a new adapter.
			bookList = BookPickListView.this.getModel().getBooksByStatus();
		}

		public Book getBook(int position) {
			return bookList.get(position);
		}

		@Nullable
		protected Long getBookId(int position) {
			return getBook(position).getSequence();
		}

		@Override
		public int getItemCount() {
			return bookList.size();
		}

		@Nullable
		@Override
		protected Long getKey(int position) {
			return getBookId(position);
		}

		@Override
		public Object getItem(int position) {
			return getBook(position);
		}

		@Nullable
		protected BookPickViewHolder createViewHolder(ViewGroup parent, int viewType, @NonNull
		BookPickListView view, @NonNull LayoutInflater inflater) {
			// The holder is made selectable according to the picker's single setting.
			return new BookPickViewHolder(this, parent, view.getModel().isSingle());
		}

		@Nullable
		protected PickViewHolder createItemView(ViewGroup parent, int viewType, @NonNull PickItem view,
		                                        @NonNull LayoutInflater inflater) {
			// The cast assumes the pick item passed in is this kind of list view.
			return createViewHolder(parent, viewType, (BookPickListView) view, inflater);
		}
	}
}
