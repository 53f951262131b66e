/*
 * Shows rated dimensions read-only. On each model event it refreshes the page title before base
 * handling. It builds one entry per detail rating that has a positive score and a dimension known
 * to the repository. An item view is made only for entries that carry a comment.
 */
package com.melvario.yomemory.v2.book.ui.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.rating.RatingViewer;
import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingRepository;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RatingViewerViewV2 extends RatingViewer<DetailRatingModel> {

    public RatingViewerViewV2(@NonNull RatingViewerPageV2 page) {
        super(page);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        RatingViewerPageV2 page = (RatingViewerPageV2) getOwner();
        // With no owner, the event is dropped entirely, base handling included.
        if (page == null) return;

        // The title is refreshed before base handling, so it follows the object on every event.
        page.updateTitle();

        super.onModelEvent(event);
    }

    @Nullable
    @Override
    protected List<RatingEntry> buildEntries(@NonNull DetailRatingModel model,
                                             @NonNull RatingRepository repo) {
        List<RatingEntry> entries = new ArrayList<>();
        // Entries follow the map's iteration order.
        Set<Map.Entry<String, RatingRecord>> entrySet = model.getDetailRatings().entrySet();
        for (Map.Entry<String, RatingRecord> entry : entrySet) {
            String dimensionCode = entry.getKey();
            RatingRecord rating = entry.getValue();

            int rvCode = rating.getRatingValue().getScore();
            // Scores of zero or less count as not rated: score 0 gives no entry, score 3 gives
            // one.
            if (rvCode <= 0) continue;

            Ratable dimension = repo.findByCode(dimensionCode);
            // Codes unknown to the repository are skipped rather than shown untitled.
            if (dimension == null) continue;

            String name = DrawableFactory.resolve(dimension.getNameDesc());
            final RatingEntry e = new RatingEntry.RatableRatingEntry(dimension, name,
                    rating.getRatingValue());
            entries.add(e);
        }
        return entries;
    }

    @Override
    protected View createItemView(@NonNull LayoutInflater inflater, @NonNull RatingEntry entry,
                                  boolean evenPos) {
        // Entries whose comment is empty get no view.
        if (ObjectUtils.isEmpty(entry.rating.getComment())) return null;

        // evenPos is handed to the holder along with the entry.
        RatingDetailItemHolder holder = new RatingDetailItemHolder(inflater, evenPos);
        holder.bindEntry(entry);

        return holder.itemView;
    }
}
