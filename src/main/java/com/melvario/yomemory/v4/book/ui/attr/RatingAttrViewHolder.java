/*
 * Shows one rating row of an addon: a title, a star bar with the stored score, and an arrow that
 * opens the rating viewer page for the rating's target. A row without a rating shows no stars and
 * cannot be tapped.
 */
package com.melvario.yomemory.v4.book.ui.attr;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.HasBookId;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.ui.rating.RatingPageModel;
import com.melvario.yomemory.v4.book.ui.rating.RatingViewerPageV4;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

class RatingAttrViewHolder extends AttrItemView<RatingAttrItem> {

    private final View mTitleBox;
    private final RatingBar mRatingBar;

    /**
     * Set invisible rather than gone when no rating exists, so it still takes its space in the
     * layout.
     */
    private final View mArrowView;

    RatingAttrViewHolder(@NonNull final DataSource pageActionListener,
                         @NonNull final ViewGroup parent) {
        super(pageActionListener, parent, R.layout.attr_addon_title_item);
        mTitleBox = itemView.findViewById(R.id.addon_title_box);
        mRatingBar = (RatingBar) itemView.findViewById(R.id.addon_title_star);
        mArrowView = itemView.findViewById(R.id.addon_title_arrow);
    }

    @Override
    protected int getTitleResId() {
        return R.id.addon_title_text;
    }

    @Override
    public boolean onBind(@NonNull final RatingAttrItem attrItem,
                     @NonNull final ModelHost modelHost, @NonNull final ModelView modelView) {
        final RatingAttr attr = attrItem.getRating();
        // Turning clickable off stops a listener left from an earlier bind of this holder from
        // firing.
        if (attr == null) {
            mTitleBox.setClickable(false);
            mRatingBar.setVisibility(View.GONE);
            mArrowView.setVisibility(View.INVISIBLE);
        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(attr.getRatingValue().getScore());

            mArrowView.setVisibility(View.VISIBLE);

            // The hosting view must be a BookDependentPage, and at click time also a
            // FragmentController, or the casts throw.
            final BookDependentPage modelPage = (BookDependentPage) modelView;
            mTitleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Activity activity = modelView.provideActivity();
                    // Without an activity the tap is ignored.
                    if (activity == null) {
                        return;
                    }
                    final RatingViewerPageV4 newPage = new RatingViewerPageV4();
                    // The viewer model takes the book id from the current page's model, a TagCache
                    // for that page, and the rating's target.
                    final RatingPageModel model = new RatingPageModel(
                            false, ((HasBookId) modelPage.getModel()).getBookId(),
                            TagCache.forController(modelPage),
                            attr.getTarget());
                    // Marked NEED_LOAD so the new page loads its data instead of treating the
                    // model as ready.
                    model.setStatus(Model.LoadState.NEED_LOAD);
                    FragmentFactory.startPage((FragmentController) modelView, activity, newPage, model, 0);
                }
            });
        }
        // Always returns false, in both branches.
        return false;
    }
}
