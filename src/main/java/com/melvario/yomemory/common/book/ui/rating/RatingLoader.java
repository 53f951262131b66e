/*
 * Fills a rating model from the book's rating store: the repository named by the model's rating
 * code, the overall record, and the detail ratings whose codes that repository still defines.
 */
package com.melvario.yomemory.common.book.ui.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingRepository;

import java.util.LinkedHashMap;
import java.util.Map;

import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.util.LogUtil;

public class RatingLoader {

    /**
     * Returns false when no repository matches the rating code, or when any step throws, in which
     * case the exception is logged. The model is written only after filtering finishes. The query
     * returns a pair of the overall record and a map of detail code to value. For example, codes
     * a, b and c, where the repository knows only a and c, leave a map of a then c, kept in query
     * order by LinkedHashMap.
     */
    public static boolean loadRating(@NonNull BookAccessor book, @NonNull DetailRatingModel model) {
        try {
            RatingManager<?, ?, ?, ?> manager = book.getBookFile();
            RatingRepository repository = manager.getRatingByKey(model.getRatingCode());
            if (null == repository) {
                return false;
            }
            Pair pair = ((RatingManager.RatingStore) manager.getRatingStore())
                    .queryRecords((ObjectDescriptor) model.getObject().getObject(), repository);
            LinkedHashMap map = new LinkedHashMap<>();
            // keep only the detail ratings whose code is still defined in the repository
            for (Object obj : ((LinkedHashMap<?, ?>) pair.getSecond()).entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) obj;
                if (null != repository.findByCode(entry.getKey())) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            model.setRatingObject((RatingRecord) pair.getFirst());
            model.setDetailRatings(map);
            return true;
        } catch (Exception e) {
            LogUtil.error("RatingModelCtrl", "loadOverallRating failed", e);
            return false;
        }
    }

}
