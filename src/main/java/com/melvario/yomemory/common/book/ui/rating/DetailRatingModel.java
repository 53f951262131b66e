package com.melvario.yomemory.common.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingValue;

import org.melvario.model.ObjectDescriptor;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model.LoadState;

import java.util.LinkedHashMap;

/**
 * Abstract base model class for detail rating. Contains a map of detail rating objects.
 *
 * @param <RO> rating record type
 */
@SuppressWarnings("JavaDoc")
public abstract class DetailRatingModel<RO extends RatingRecord> extends BookEditModel<RO>
        implements ObjectDescriptor {

    /**
     * Change flag: the overall star changed.
     */
    public static final int OVERALL_STAR_CHANGE = 1;

    /**
     * Change flag: the overall comment changed.
     */
    public static final int OVERALL_SIMPLE_CHANGE = 2;

    /**
     * Change flag: a detail star changed.
     */
    public static final int DETAIL_STAR_CHANGE = 4;

    /**
     * Change flag: a detail comment changed.
     */
    public static final int DETAIL_SIMPLE_CHANGE = 8;

    /**
     * map of detail rating objects, key is the criteria.
     */
    @NonNull
    final LinkedHashMap<String, RO> detailRatings = new LinkedHashMap<>();

    /**
     * Create a model from an uri
     *
     * @param uri uri
     */
    protected DetailRatingModel(@Nullable final Uri uri) {
        // The map of detail ratings starts empty whichever constructor is used. Entries arrive
        // only through setDetailRatings or the save methods.
        super(uri);
        if (LoadState.NEED_LOAD != getStatus()) {
            return;
        }
    }

    /**
     * Create a model from the object information
     *
     * @param book     book id
     * @param type     object type
     * @param creation creation time
     * @param revision revision time
     */
    protected DetailRatingModel(final boolean edit, final long book,
                                @NonNull final String type,
                                final long creation, final long revision) {
        super(edit, book, type, creation, revision);
    }

    /**
     * Constructor
     *
     * @param book   book id
     * @param holder object holder object
     */
    protected DetailRatingModel(final boolean edit, final long book,
                                @NonNull final MutableObject.MutableObjectHolder holder) {
        // Only the held object's type, creation time and revision time reach the model, through
        // the descriptor constructor.
        this(edit, book, holder.getObject());
    }

    /**
     * Constructor
     *
     * @param book book id
     * @param reso resource object
     */
    protected DetailRatingModel(final boolean edit, final long book,
                                @NonNull final ObjectDescriptor reso) {
        this(edit, book, reso.getType(),
                reso.getSequence(), reso.getId());
    }

    /**
     * replace detail rating objects
     *
     * @param ratings rating objects
     */
    public void setDetailRatings(@NonNull final LinkedHashMap<String, RO> ratings) {
        // This replaces the entries rather than merging them, and they keep the iteration order of
        // the given map. Passing the map returned by getDetailRatings leaves the model empty,
        // because that map is cleared before the copy.
        detailRatings.clear();
        detailRatings.putAll(ratings);
    }

    /**
     * get all detail rating of the object
     *
     * @return detail rating objects
     */
    @NonNull
    public LinkedHashMap<String, RO> getDetailRatings() {
        // This is the live map, not a copy. Edits made through it change the model without marking
        // any change flag.
        return detailRatings;
    }

    /**
     * Throws when the criteria has no entry or is mapped to null. Check getDetailRatings first
     * where a criteria may be absent.
     */
    @NonNull
    public RO getDetailRating(@NonNull final String criteria) {

        if (null == detailRatings.get(criteria)) {
            throw new RuntimeException("cannot find detail rating: " + criteria);
        }

        return detailRatings.get(criteria);
    }

    /**
     * Save a detail criteria star, creating the detail rating when missing
     *
     * @param criteria target criteria
     * @param newStar  new star
     */
    @SuppressWarnings("unchecked")
    protected void saveDetailStar(@NonNull final String criteria, final int newStar) {

        RO rating = detailRatings.get(criteria);

        // A missing criteria gets a new record built from the overall rating object: same object
        // id, kind and target, with an empty comment. It is appended, so the LinkedHashMap
        // iterates new criteria after existing ones.
        if (null == rating) {
            RO source = getRatingObject();
            rating = (RO) ((RatingManager.RatingStore) getBook().getBookFile().getRatingStore())
                    .createRecord(source.getObject().getId(), source.getBookId(), criteria, source.getTarget(),
                            new RatingValue(newStar, ""));
            detailRatings.put(criteria, rating);

        } else {
            // An existing record is changed in place, so its comment and its position in the map
            // stay as they were.
            rating.getRatingValue().setScore(newStar);
        }

        // The flags are distinct powers of two (1, 2, 4, 8), so star and comment changes can be
        // combined in one mask.
        markChanged(DETAIL_STAR_CHANGE);
    }

    /**
     * Save a detail criteria comment, creating the detail rating when missing
     *
     * @param criteria   target criteria
     * @param newComment new comment
     */
    @SuppressWarnings("unchecked")
    protected void saveDetailComment(@NonNull final String criteria, final String newComment) {

        RO rating = detailRatings.get(criteria);

        // This mirrors saveDetailStar, except that a new record starts with score 0 and only the
        // comment set.
        if (null == rating) {
            RO source = getRatingObject();
            rating = (RO) ((RatingManager.RatingStore) getBook().getBookFile().getRatingStore())
                    .createRecord(source.getObject().getId(), source.getBookId(), criteria, source.getTarget(),
                            new RatingValue(0, newComment));
            detailRatings.put(criteria, rating);

        } else {
            rating.getRatingValue().setComment(newComment);
        }

        markChanged(DETAIL_SIMPLE_CHANGE);
    }

    /**
     * Standard plain basic model
     */
    public static class BasicModel<RO extends RatingRecord> extends DetailRatingModel<RO> {

        /**
         * Create a model from an uri
         *
         * @param uri uri
         */
        public BasicModel(@Nullable final Uri uri) {
            super(uri);
        }

        /**
         * Constructor
         *
         * @param holder object holder object
         */
        public BasicModel(final boolean edit, final long book,
                          @NonNull final MutableObject.MutableObjectHolder holder) {
            super(edit, book, holder);
        }

        /**
         * Constructor
         *
         * @param book book id
         * @param reso resource object
         */
        public BasicModel(final boolean edit, final long book,
                          @NonNull final ObjectDescriptor reso) {
            super(edit, book, reso);
        }
    }

    /**
     * A page model that can be edited.
     */
    public static class EditorModel<RO extends RatingRecord> extends DetailRatingModel<RO>
            implements Flagged {

        /**
         * the editor flags of this model
         */
        @NonNull
        private final FlagPair editorModelPlug = new FlagPair();

        /**
         * Create a model from an uri
         *
         * @param uri model uri
         */
        public EditorModel(@Nullable final Uri uri) {
            super(uri);
        }

        /**
         * Create a model from an object holder
         *
         * @param book   selected book id
         * @param holder object holder
         */
        public EditorModel(final boolean edit, final long book,
                           @NonNull final MutableObject.MutableObjectHolder holder) {
            super(edit, book, holder);
        }

        @Override
        public FlagPair getFlags() {
            // Always the same FlagPair instance, so flags set through it are seen by every caller
            // of getFlags.
            return editorModelPlug;
        }
    }
}
