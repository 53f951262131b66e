/*
 * Fills a RatingPageModel with addon ratings and attribute ratings taken from the book's rating
 * configuration. loadRating chooses the path by the kind of object on the model. A DynamicObject
 * entry loads ratings for each of its addons and for its attributes. An AddonObject loads only its
 * own attribute ratings, using a config found through its owning holder. Each path returns false
 * when no config can be found, which leaves the model without those ratings.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.v4.book.config.BookContext;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.rating.RatingConfig;
import com.melvario.yomemory.v4.book.rating.RatingConfigManager;

import java.util.Map;

import org.melvario.dynamic.AddonTableManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.Entity;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.addon.AddonObject;
import org.melvario.mvc.Flagged;

public class RatingLoader {

    /**
     * Adds a rating only if one already exists for the descriptor. Nothing is created here.
     */
    static void loadAddonRating(@NonNull RatingPageModel model, @NonNull ObjectDescriptor descriptor) {
        RatingAttr rating = ((RatingConfigManager) ((BookContext) model.getBook()).getBookFile())
                .createItemHelper().findRatingItem(descriptor);
        if (rating != null) {
            model.addAddonRating(descriptor, rating);
        }
    }

    static boolean loadRating(@NonNull Context context, @NonNull RatingPageModel model) {
        MutableObject.MutableObjectHolder holder = model.getObject();
        // Holders that are neither a DynamicObject nor an AddonObject load nothing and return
        // false.
        if (DynamicObject.class.isInstance(holder)) {
            return loadEntryRating(context, model, (DynamicObject) holder);
        } else if (AddonObject.class.isInstance(holder)) {
            return loadObjectRating(context, model, (AddonObject) holder);
        }
        return false;
    }

    static boolean loadEntryRating(@NonNull Context context, @NonNull RatingPageModel model,
                                   @NonNull DynamicObject entry) {
        BookContext book = (BookContext) model.getBook();
        // The title is set before the config check, so it stays set even when this method returns
        // false.
        model.setPageTitle(TagUtils.getDisplayName(context, entry));
        RatingConfigManager configManager = (RatingConfigManager) book.getBookFile();
        RatingConfig config = configManager.getRatingByKey(model.getRatingCode());
        if (config == null) {
            return false;
        }
        RatingConfigManager.RatingItemHelper itemHelper = configManager.createItemHelper();
        Map<String, AddonObject> addonObjects = entry.getAddonObjects();
        for (Map.Entry<String, AddonObject> addonEntry : addonObjects.entrySet()) {
            AddonObject object = addonEntry.getValue();
            String typeId = addonEntry.getKey();
            RatingAttr rating = itemHelper.findRatingItem(object.getObject());
            // A missing addon rating is created only for a Flagged model. The addon type must also
            // have its own top-level config or appear as an addon in the page's config. The new
            // blank rating belongs to the current author and uses the default id and time.
            if (rating == null && Flagged.class.isInstance(model)) {
                if (configManager.getRatingByKey(typeId) != null || config.findAddon(typeId) != null) {
                    rating = new RatingAttr(AuthorSession.getInstance().getAuthor().getSequence(),
                            model.getBookId(), typeId, Entity.DEFAULT_ID,
                            TimedKey.DEFAULT_TIME, object);
                }
            }
            if (rating != null) {
                // Ratings are stored by the addon's type, so a later addon of the same type
                // replaces an earlier one.
                model.addAddonRating(object.getObject(), rating);
            }
        }
        Map<String, RatingAttr> ratings = itemHelper.loadItems(entry, config);
        for (Map.Entry<String, RatingAttr> ratingEntry : ratings.entrySet()) {
            model.addAttrRating(ratingEntry.getKey(), ratingEntry.getValue());
        }
        return true;
    }

    static boolean loadObjectRating(@NonNull Context context, @NonNull RatingPageModel model,
                                    @NonNull AddonObject addon) {
        BookContext book = (BookContext) model.getBook();
        // The addon's owning holder is found through the addon table. An addon without an owner
        // cannot be rated here.
        MutableObject.MutableObjectHolder holder =
                book.getDbManager().getTable(AddonTableManager.class).findAddonHolder(addon);
        if (holder == null) {
            return false;
        }
        if (DynamicObject.class.isInstance(holder)) {
            DynamicObject entry = (DynamicObject) holder;
            // The title combines the entry's display name with the addon entity's name. It is set
            // only when the owner is a DynamicObject.
            String pageTitle = context.getString(R.string.common_entry_pattern,
                    TagUtils.getDisplayName(context, entry),
                    addon.getObject().getEntity().getNameDesc().resolve(context));
            model.setPageTitle(pageTitle);
        }
        RatingConfigManager configManager = (RatingConfigManager) book.getBookFile();
        // prefer the addon's own config inside the owner's config, else the page's config
        RatingConfig config = null;
        RatingConfig holderConfig = configManager.getRatingByKey(holder.getObject().getType());
        if (holderConfig != null) {
            RatingConfig addonConfig = holderConfig.findAddon(addon.getObject().getType());
            if (addonConfig != null) {
                config = addonConfig;
            }
        }
        if (config == null) {
            config = configManager.getRatingByKey(model.getRatingCode());
        }
        if (config == null) {
            return false;
        }
        Map<String, RatingAttr> itemMap = configManager.createItemHelper().loadItems(addon, config);
        for (Map.Entry<String, RatingAttr> ratingEntry : itemMap.entrySet()) {
            model.addAttrRating(ratingEntry.getKey(), ratingEntry.getValue());
        }
        return true;
    }
}
