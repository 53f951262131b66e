/*
 * Base for a list-based rating editor view built on RecyclerListController, plus a view holder
 * base that turns row clicks and selections into calls on a typed controller. The holder resolves
 * the controller and the row's adapter position first, then calls its abstract clickItem or
 * selectItem, and drops the event when either is unavailable.
 */
package com.melvario.yomemory.common.book.ui.rating;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import org.melvario.mvc.FragmentController;
import org.melvario.ui.adapter.ItemAdapter;

public abstract class ObjectEditorView<RO extends RatingRecord,
        M extends DetailRatingModel<RO>>
        extends RecyclerListController<RO, M> {

    protected ObjectEditorView(@NonNull FragmentController<M, ?> controller) {
        super(controller);
    }

    public static abstract class RatingItemViewHolder
            <RO extends RatingRecord, A extends ListPresenter<RO, ?, ?>, CTRL extends YomController>
            extends ItemAdapter.ItemViewHolder<RO, A> {

        public RatingItemViewHolder(@NonNull A adapter, @NonNull ViewGroup parent, int viewType) {
            super(adapter, parent, viewType);
        }

        /**
         * Returns early if the holder has no controller, or if getAdapterPosition gives
         * NO_POSITION, which RecyclerView reports when the holder is not bound to a current
         * adapter position. Only then is the view id handed to clickItem, so one holder can tell
         * apart several clickable views in its row.
         */
        protected final void onItemClick(int viewId) {
            @SuppressWarnings("unchecked")
            CTRL controller = (CTRL) getController();
            if (null == controller) {
                return;
            }
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return;
            }
            clickItem(controller, viewId, position);
        }

        /**
         * Same guards as onItemClick; selectItem receives only the controller and the position.
         */
        protected final void onItemSelect() {
            @SuppressWarnings("unchecked")
            CTRL controller = (CTRL) getController();
            if (null == controller) {
                return;
            }
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return;
            }
            selectItem(controller, position);
        }

        protected abstract void clickItem(CTRL controller, int viewId, int position);

        protected abstract void selectItem(CTRL controller, int position);

    }

}
