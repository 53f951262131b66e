/*
 * Shows a rating editor as a list: the overall rating first, then one row per detail rating in the
 * model's map order. Each row binds a star bar and a comment text. User star changes and comment
 * taps end in the holders' clickItem and selectItem overrides. These pass the new score or an edit
 * request, with the row index and this view as callback, to the page's RatingEditor. When the
 * editor reports back through onResult, only that row is redrawn. Detail rows also look up their
 * title and guide text in the book's rating config.
 */
package com.melvario.yomemory.v2.book.ui.rating;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.rating.ObjectEditorView;
import com.melvario.yomemory.common.book.ui.rating.RatingEditor;
import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.v2.book.rating.RatingConfig;
import com.melvario.yomemory.v2.book.rating.RatingRecord;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RatingEditorViewV2
        extends ObjectEditorView<RatingRecord, DetailRatingModel.EditorModel<RatingRecord>>
        implements RatingEditor.RatingCallback {
    @Override
    protected ItemAdapter createAdapter() {
        return createItemAdapter();
    }

    protected RatingEditorViewV2(@NonNull RatingEditorPageV2 page) {
        super(page);
    }

    @Override
    public void onViewAttached(@NonNull ViewGroup p) {
        super.onViewAttached(p);
    }

    protected RatingEditorAdapterV2 createItemAdapter() {
        return new RatingEditorAdapterV2(this);
    }

    /**
     * Called by RatingEditor with the index the holder passed in. Because row 0 is the overall
     * rating, the second detail rating is index 2, and only that row rebinds.
     */
    @Override
    public void onResult(int itemIndex) {
        getOrCreateAdapter().notifyItemChanged(itemIndex);
    }

    private class RatingEditorAdapterV2
            extends ListPresenter<RatingRecord, DetailRatingModel.EditorModel<RatingRecord>, RatingEditorViewV2> {
        protected RatingEditorAdapterV2(@NonNull RatingEditorViewV2 view) {
            super(view);
        }

        @Override
        @NonNull
        protected List<MultiTypeAdapter.ViewTypeItem<RatingRecord>> buildItems(
                @NonNull DetailRatingModel.EditorModel<RatingRecord> model) {
            List<MultiTypeAdapter.ViewTypeItem<RatingRecord>> items = new ArrayList<>();
            // The map is a LinkedHashMap, so detail rows keep the map's insertion order.
            final LinkedHashMap<String, RatingRecord> ratings = model.getDetailRatings();
            final RatingRecord[] values = new RatingRecord[ratings.size()];
            ratings.values().toArray(values);

            // The overall rating is always item 0 and details follow: three detail ratings give
            // four items.
            items.add(new MultiTypeAdapter.ViewTypeItem<>(RatingOverallHolderV2.class, model.getRatingObject()));
            for (RatingRecord rating : values)
            items.add(new MultiTypeAdapter.ViewTypeItem<>(RatingDetailHolderV2.class,
                    rating));
            return items;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<RatingRecord, ?>> holderType,
                @NonNull RatingEditorViewV2 view, @NonNull LayoutInflater inflater) {
            // Every holder type gets the same float-box container. It is inflated with no parent,
            // so no parent layout params are applied at inflation.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class holderType,
                                              @NonNull RatingEditorViewV2 view, @NonNull ViewGroup itemView,
                                              @NonNull ViewGroup.LayoutParams layoutParams) {
            // Matches by class identity against the types used in buildItems; any other type gets
            // null.
            if (RatingOverallHolderV2.class == holderType) {
                return new RatingOverallHolderV2(this, itemView);
            }

            if (RatingDetailHolderV2.class == holderType) {
                return new RatingDetailHolderV2(this, itemView);
            }
            return null;
        }
    }

    /**
     * Shared binding for both row kinds. Each subclass constructor must assign ratingBar and
     * descView, since binding dereferences both.
     */
    private abstract class RatingItemHolderV2
            extends RatingItemViewHolder<RatingRecord, RatingEditorAdapterV2, RatingEditorPageV2> {
        protected RatingBar ratingBar;
        protected TextView descView;

        protected RatingItemHolderV2(@NonNull RatingEditorAdapterV2 adapter, @NonNull ViewGroup p,
                                     @LayoutRes int layoutRes) {
            super(adapter, p, layoutRes);
        }

        @Override
        protected boolean bindItemWithController(@NonNull RatingRecord item,
                                   @NonNull LayoutInflater inflater,
                                   @NonNull ModelHost host, @NonNull ModelView view) {
            // A recycled holder may still carry its old listener when setRating runs; the fromUser
            // check below ignores that programmatic change.
            ratingBar.setRating(item.getRatingValue().getScore());
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (!fromUser) return;
                    // Drops changes on a row that no longer has an adapter position, such as one
                    // being removed.
                    if (RecyclerView.NO_POSITION == getAdapterPosition()) return;
                    // The float rating is truncated to an int, so 3.5 stars becomes 3.
                    onItemClick((int) rating);
                }
            });

            descView.setText(item.getRatingValue().getComment());
            descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemSelect();
                }
            });
            // Returning false lets RatingDetailHolderV2 go on with its own binding; a true result
            // there stops it.
            return false;
        }
    }

    private class RatingOverallHolderV2 extends RatingItemHolderV2 {

        private View descButtonBox;

        protected RatingOverallHolderV2(@NonNull RatingEditorAdapterV2 adapter,
                                        @NonNull ViewGroup p) {
            super(adapter, p, R.layout.rating_overall_editor_item);

            descButtonBox = itemView.findViewById(R.id.rating_overall_desc_btn_box);
            // The overall row's comment buttons are hidden in this editor; its comment is edited
            // through a tap on descView.
            descButtonBox.setVisibility(View.GONE);

            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_overall_star);
            descView = (TextView) itemView.findViewById(R.id.rating_overall_simple_input);
        }

        @Override
        protected void clickItem(@NonNull RatingEditorPageV2 page, int newRating,
                                     int itemIndex) {
            // Saves the overall score with the row index; passing this view makes onResult refresh
            // that row.
            page.getRatingEditor().saveOverallRating(newRating, itemIndex, RatingEditorViewV2.this);
        }

        @Override
        protected void selectItem(@NonNull RatingEditorPageV2 page, int itemIndex) {
            page.getRatingEditor().editOverallRating(itemIndex, RatingEditorViewV2.this);
        }
    }

    private class RatingDetailHolderV2 extends RatingItemHolderV2 {
        private TextView titleView;
        private TextView standardView;

        protected RatingDetailHolderV2(@NonNull RatingEditorAdapterV2 adapter, @NonNull ViewGroup p) {
            super(adapter, p, R.layout.rating_detail_editor_item_v2);
            titleView = (TextView) itemView.findViewById(R.id.rating_detail_title);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_detail_star);
            standardView = (TextView) itemView.findViewById(R.id.rating_detail_standard);
            descView = (TextView) itemView.findViewById(R.id.rating_detail_description);
        }

        @Override
        protected boolean bindItemWithController(@NonNull RatingRecord item, @NonNull LayoutInflater inflater,
                                   @NonNull ModelHost host, @NonNull ModelView view) {
            // Star and comment are bound first; title and guide are only added on top of them.
            if (super.bindItemWithController(item, inflater, host, view)) return true;

            // Relies on the ModelView passed in being the RatingEditorPageV2 that owns this
            // editor.
            RatingEditorPageV2 page = (RatingEditorPageV2) view;
            final BookAccessor accessor = page.getBook();

            // Two lookups: the config by the model's rating code, then the dimension by this row's
            // code. If either is missing, the binding stops with true and the title and guide
            // views keep whatever they showed before.
            final RatingConfig config = (RatingConfig) accessor.getBookFile()
                    .getRatingByKey(((DetailRatingModel.EditorModel) page.getControllerModel()).getRatingCode());
            if (config == null) return true;

            final Ratable rating = config.findByCode(item.getRatingCode());
            if (rating == null) return true;

            titleView.setText(DrawableFactory.resolve(rating.getNameDesc()));

            final String level = rating.getGuide();
            // An empty guide clears the text so a recycled row shows no stale guide; otherwise
            // each comma starts a new line, so "a,b" shows as two lines.
            if (ObjectUtils.isEmpty(level)) {
                standardView.setText("");
            } else {
                standardView.setText(level.replace(',', '\n'));
            }
            return false;
        }

        @Override
        protected void clickItem(@NonNull RatingEditorPageV2 page, int newRating,
                                     int itemIndex) {
            // The current item is read as the common RatingRecord type to get its code; with no
            // current item nothing is saved.
            final com.melvario.yomemory.common.rating.RatingRecord rating
                    = (com.melvario.yomemory.common.rating.RatingRecord) getCurrentItem();
            if (rating == null) return;

            page.getRatingEditor().saveDetailRating(rating.getRatingCode(), newRating, itemIndex,
                    RatingEditorViewV2.this);
        }

        @Override
        protected void selectItem(@NonNull RatingEditorPageV2 page, int itemIndex) {
            final com.melvario.yomemory.common.rating.RatingRecord rating
                    = (com.melvario.yomemory.common.rating.RatingRecord) getCurrentItem();
            if (rating == null) return;

            // Opens editing for this dimension by its code; this view is the callback that redraws
            // the row afterwards.
            page.getRatingEditor().editDetailRating(rating.getRatingCode(), itemIndex, RatingEditorViewV2.this);
        }
    }
}
