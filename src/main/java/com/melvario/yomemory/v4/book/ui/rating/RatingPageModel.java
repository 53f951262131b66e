/*
 * Page model for a rating screen. Beside the detail ratings kept by its base class, it holds
 * per-attribute ratings, per-addon-type ratings, a page title and a shared TagCache. RatingLoader
 * fills the two maps through the package-private add methods. The editor reads them back to build
 * its rows and to compute the overall score. computeScore merges all three sources using the
 * weights from the page's RatingConfig.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.rating.RatingConfig;
import com.melvario.yomemory.v4.book.rating.RatingConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.IdentifiedHolder;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.mvc.Model;

public class RatingPageModel
        extends DetailRatingModel<RatingAttr> {
    /**
     * A LinkedHashMap keeps insertion order, so attribute rows and score terms follow the order
     * the loader added them in.
     */
    @NonNull
    private final LinkedHashMap<String, RatingAttr> attrRating = new LinkedHashMap<>();
    /**
     * Keyed by addon type code, so there is at most one rating per addon type, and iteration order
     * is not fixed.
     */
    @NonNull
    private final Map<String, RatingAttr> addonRating = new HashMap<>();
    /**
     * Shared with RatingEditorFragment, which caches resolved enum items here by their raw
     * attribute value.
     */
    final TagCache objectCache;
    private String pageTitle;

    protected RatingPageModel(@Nullable Uri uri, @NonNull TagCache objectCache) {
        super(uri);
        this.objectCache = objectCache;
        // The title comes from the URI's "title" query parameter, and only while the model still
        // needs loading. Otherwise it stays null until setPageTitle is called.
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
        this.pageTitle = uri == null ? null : uri.getQueryParameter("title");
    }

    protected RatingPageModel(boolean inner, long initKey, @NonNull TagCache objectCache,
                              @NonNull String configCode, long owner, long id) {
        super(inner, initKey, configCode, owner, id);
        this.objectCache = objectCache;
    }

    public RatingPageModel(boolean inner, long initKey, @NonNull TagCache objectCache,
                           @NonNull MutableObject.MutableObjectHolder object) {
        this(inner, initKey, objectCache, object.getObject());
    }

    /**
     * The descriptor is broken down into type, sequence and id. The type serves as the rating
     * config code.
     */
    public RatingPageModel(boolean inner, long initKey, @NonNull TagCache objectCache,
                           @NonNull ObjectDescriptor descriptor) {
        this(inner, initKey, objectCache, descriptor.getType(), descriptor.getSequence(),
                descriptor.getId());
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    @NonNull
    public Map<String, RatingAttr> getAttrRating() {
        return attrRating;
    }

    void addAttrRating(@NonNull String itemCode, @NonNull RatingAttr rating) {
        attrRating.put(itemCode, rating);
    }

    @NonNull
    public Map<String, RatingAttr> getAddonRating() {
        return addonRating;
    }

    void addAddonRating(@NonNull ObjectDescriptor objectKey, @NonNull RatingAttr rating) {
        addonRating.put(objectKey.getType(), rating);
    }

    // Weighted average of all positive ratings, capped at five stars
    double computeScore() {
        // With no config for this page's rating code, the score is 0.
        RatingConfigManager configManager = (RatingConfigManager) getBook().getBookFile();
        RatingConfig config = configManager.getRatingByKey(getRatingCode());
        if (config == null) {
            return 0;
        }
        // A config with no weights gives every counted rating the same share instead.
        boolean useEqualWeight = config.isWeightEmpty();
        List<Pair<Integer, Float>> pairList = new ArrayList<>();
        for (String key : config.getItems().keySet()) {
            // Every item key in the config must have a detail rating, because the result is used
            // without a null check.
            RatingAttr r = getDetailRating(key);
            int value = r.getRatingValue().getScore();
            // Ratings of 0 or below count as unrated and add nothing to the score.
            if (value <= 0) {
                continue;
            }
            float weight = useEqualWeight ? 100.0F : config.getWeight(RatingConfig.Kind
                    .RATING_ITEM, key);
            pairList.add(new Pair<>(value, weight));
        }
        for (Map.Entry<String, RatingAttr> entry : addonRating.entrySet()) {
            RatingAttr r = entry.getValue();
            int value = r.getRatingValue().getScore();
            if (value <= 0) {
                continue;
            }
            float weight = useEqualWeight ? 100.0F : config.getWeight(RatingConfig.Kind
                    .ADDON_OBJECT, entry.getKey());
            pairList.add(new Pair<>(value, weight));
        }
        Class<IdentifiedHolder> cls = IdentifiedHolder.class;
        MutableObject.MutableObjectHolder holder = getObject();
        if (cls.isInstance(holder)) {
            IdentifiedHolder object = cls.cast(holder);
            for (Map.Entry<String, RatingAttr> entry : attrRating.entrySet()) {
                String attrCode = entry.getKey();
                RatingAttr r = entry.getValue();
                int value = r.getRatingValue().getScore();
                if (value <= 0) {
                    // An unrated attribute falls back to the value the config manager derives from
                    // the object. It is skipped only if that value is also 0 or less.
                    value = configManager.getRatingValue(object, attrCode, config);
                    if (value <= 0) {
                        continue;
                    }
                }
                float weight = useEqualWeight ? 100.0F : config.getWeight(RatingConfig
                        .Kind.OBJECT_ATTR, attrCode);
                pairList.add(new Pair<>(value, weight));
            }
        }
        // An empty list gives 1/0, which is Infinity for a double and not an exception. The loop
        // below then never runs, so the result is 0.
        double avg = 1d / pairList.size();
        double score = 0d;
        for (Pair<Integer, Float> pair : pairList) {
            // Example with equal weights: scores 4, 5 and 3 each get 1/3, giving 4.0. Configured
            // weights are percentages and are not normalised. Score 4 at weight 60 plus score 5 at
            // weight 60 gives 2.4 + 3.0 = 5.4, which is capped to 5. A single score 4 at weight 50
            // gives 2.0.
            double weight = useEqualWeight ? avg : pair.getSecond() / 100.0F;
            score += (pair.getFirst() * weight);
        }
        return score > 5d ? 5d : score;
    }
}
