/*
 * Turns a RatingPageModel into display entries for a read-only rating page and makes one row view
 * per entry. It overrides the base viewer's hooks. buildEntries reads three rating maps from the
 * model, looks up each key in a different place, and wraps each hit in the matching RatingEntry
 * subtype. createItemView builds each row through RatingDetailItemHolder.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.common.book.ui.rating.RatingViewer;
import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import org.melvario.addon.BaseAddon;
import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.DrawableFactory;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only view of a version 4 rating page. Its entries are the rated items of the config, then
 * the rated attributes of the object, then the rated addons; unrated ones (score 0) are left out.
 */
class RatingViewerController extends RatingViewer<RatingPageModel> {

    RatingViewerController(@NonNull RatingViewerPageV4 page) {
        super(page);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // The title is refreshed before the base viewer binds the ratings.
        final RatingViewerPageV4 page = (RatingViewerPageV4) getOwner();
        // With no owning page the event is dropped whole, so the base viewer does not rebind
        // either.
        if (page == null) return;
        page.scheduleEvent();
        super.onModelEvent(event);
    }

    @Nullable
    @Override
    protected List<RatingEntry> buildEntries(@NonNull RatingPageModel model,
                                             @NonNull RatingRepository repo) {
        final List<RatingEntry> entries = new ArrayList<>();
        // Detail ratings are keyed by code. A code the repository no longer knows is skipped, and
        // so is any score of 0 or below: a score of 0 is left out, a score of 3 is kept.
        for (Map.Entry<String, RatingAttr> entry : model.getDetailRatings().entrySet()) {
            final Ratable item = repo.findByCode(entry.getKey());
            if (item == null || entry.getValue().getRatingValue().getScore() <= 0) continue;
            entries.add(new RatingEntry.RatableRatingEntry(item,
                    DrawableFactory.resolve(item.getNameDesc()), entry.getValue().getRatingValue()));
        }
        final MutableObject.MutableObjectHolder holder = model.getObject();
        // Attribute keys can only be resolved against an AbstractDefine entity. With no holder, or
        // any other entity type, the whole attribute group is skipped; isInstance is false for a
        // null entity too.
        if (holder != null && AbstractDefine.class.isInstance(holder.getObject().getEntity())) {
            final AbstractDefine define = (AbstractDefine) holder.getObject().getEntity();
            for (Map.Entry<String, RatingAttr> entry : model.getAttrRating().entrySet()) {
                final AttributeDefinition attribute = define.findAttribute(entry.getKey());
                if (attribute == null || entry.getValue().getRatingValue().getScore() <= 0) continue;
                entries.add(new RatingEntry.AttributeRatingEntry(attribute, attribute.getName(),
                        entry.getValue().getRatingValue()));
            }
        }
        for (Map.Entry<String, RatingAttr> entry : model.getAddonRating().entrySet()) {
            // Addon codes are resolved through the book's root node. Unlike the other groups, the
            // entry is built on the rating's own target, and the found addon supplies only the
            // name drawable.
            final BaseAddon addon = model.getBook().getRootNode().findAddonByCode(entry.getKey());
            if (addon == null || entry.getValue().getRatingValue().getScore() <= 0) continue;
            entries.add(new RatingEntry.ObjectRatingEntry(entry.getValue().getTarget(),
                    DrawableFactory.resolve(addon.getNameDesc()), entry.getValue().getRatingValue()));
        }
        return entries;
    }

    @Override
    protected View createItemView(@NonNull LayoutInflater inflater, @NonNull RatingEntry entry,
                                  boolean noStars) {
        // noStars is passed straight to the holder, which decides how the row shows the score.
        final RatingDetailItemHolder holder = new RatingDetailItemHolder(inflater, noStars);
        holder.bindEntry(entry);
        return holder.itemView;
    }
}
