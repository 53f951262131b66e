/*
 * Drives loading and changing the rating of the object shown on a BookDependentPage. loadRating
 * resolves the model's object and fills it through RatingLoader. The save and edit methods change
 * the model's rating record or detail ratings and pass them to the book's rating store; on success
 * they enable the second flag of the model's FlagPair and run the caller's callback. finishRating
 * reads that flag, so it only ends the page once some change has gone through.
 */
package com.melvario.yomemory.common.book.ui.rating;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.rating.RatingRecord;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;

public class RatingEditor<RO extends RatingRecord,
        M extends DetailRatingModel<RO> & Flagged> {

    @NonNull
    final BookDependentPage<M, ?> page;

    public RatingEditor(@NonNull BookDependentPage<M, ?> page) {
        this.page = page;
    }

    /**
     * Returns false and leaves the page open while no change has succeeded. Otherwise it marks the
     * host activity RESULT_OK when there is one, leaves through jumpToExternalApp and returns
     * true.
     */
    public boolean finishRating() {
        if (!page.getModel().getFlags().isSecond()) {
            return false;
        }
        Activity ownerActivity = page.getHostActivity();
        if (null != ownerActivity) {
            ownerActivity.setResult(Activity.RESULT_OK);
        }
        page.jumpToExternalApp();
        return true;
    }

    /**
     * An object already attached to the model is reused; otherwise the book config is asked for
     * its holder. A miss sets LOAD_FAILED_LOCAL and notifies loadData at once, without calling
     * RatingLoader. In all other cases the final status follows the loader's boolean result.
     */
    public void loadRating() {
        DetailRatingModel<RO> model = page.getModel();
        BookAccessor book = page.getBook();
        if (model.isObjectNull()) {
            MutableObject.MutableObjectHolder holder = book.getBookConfig().find(model);
            if (null == holder) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                page.notifyChange("loadData");
                return;
            }
            model.accept(holder);
        }
        if (RatingLoader.loadRating(book, model)) {
            model.setStatus(Model.LoadState.NORMAL);
        } else {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
    }

    /**
     * The new score is written into the model's record before the store call, so the in-memory
     * value changes even when the call returns false. The flag and the callback with deleteId run
     * only on true, and the result is returned to the caller.
     */
    public boolean saveOverallRating(int newValue, int deleteId, @NonNull RatingCallback callback) {
        DetailRatingModel<RO> model = page.getModel();
        RO ratingObject = model.getRatingObject();
        ratingObject.getRatingValue().setScore(newValue);
        boolean success = ((RatingManager.RatingStore) page.getBook().getBookFile().getRatingStore())
                .removeRecord(ratingObject);
        if (success) {
            ((Flagged) model).getFlags().enableSecond();
            callback.onResult(deleteId);
        }
        return success;
    }

    /**
     * Opens a text dialog prefilled with the overall comment. The request code is keyed by the
     * page name plus .OverallSimple, so its result reaches this handler and not the detail one.
     * The handler sets the comment, calls the store, sets the flag and calls back on success, and
     * notifies saveOverallSimple whether or not the store call succeeded.
     */
    public void editOverallRating(final int messageId, @NonNull final RatingCallback callback) {
        UiUtil.showTextInputDialog(page,
                R.string.rating_simple_edit_title,
                page.getModel().getRatingObject().getRatingValue().getComment(),
                R.string.rating_simple_edit_normal_hint,
                R.string.rating_simple_edit_empty_hint,
                page.createRequestCode(page.getPageName() + ".OverallSimple", new ActivityResultHandler.MainResultHandler() {

                    @Override
                    protected void onValueSelected(@NonNull String srcText) {
                        saveComment(srcText);
                    }

                    private void saveComment(String srcText) {
                        DetailRatingModel<RO> model = page.getModel();
                        RO object = model.getRatingObject();
                        object.getRatingValue().setComment(srcText);
                        boolean success = ((RatingManager.RatingStore) page.getBook().getBookFile().getRatingStore())
                                .removeRecord(object);
                        if (success) {
                            ((Flagged) model).getFlags().enableSecond();
                            callback.onResult(messageId);
                        }
                        page.notifyChange("saveOverallSimple");
                    }
                }));
    }

    /**
     * saveDetailStar first updates the entry for key inside the model. Then the whole set of
     * detail ratings is written together with the descriptor and the overall record, not only the
     * changed entry.
     */
    public boolean saveDetailRating(@NonNull String key, int newValue, int deleteId,
                                    @NonNull RatingCallback callback) {
        DetailRatingModel<RO> model = page.getModel();
        model.saveDetailStar(key, newValue);
        boolean success = ((RatingManager.RatingStore) page.getBook().getBookFile().getRatingStore())
                .saveRecords(model.getDescriptor(), model.getRatingObject(), model.detailRatings);
        if (success) {
            ((Flagged) model).getFlags().enableSecond();
            callback.onResult(deleteId);
        }
        return success;
    }

    /**
     * Same dialog flow as editOverallRating, but for the detail rating under key and with the
     * .DetailSimple request key; unlike the overall path, its handler sends no change
     * notification.
     */
    public void editDetailRating(@NonNull final String key, final int messageId, @NonNull final RatingCallback callback) {
        UiUtil.showTextInputDialog(page,
                R.string.rating_simple_edit_title,
                page.getModel().getDetailRating(key).getRatingValue().getComment(),
                R.string.rating_simple_edit_normal_hint,
                R.string.rating_simple_edit_empty_hint,
                page.createRequestCode(page.getPageName() + ".DetailSimple", new ActivityResultHandler.MainResultHandler() {

                    @Override
                    protected void onValueSelected(@NonNull String srcText) {
                        saveComment(srcText);
                    }

                    private void saveComment(String srcText) {
                        DetailRatingModel<RO> model = page.getModel();
                        model.saveDetailComment(key, srcText);
                        boolean success = ((RatingManager.RatingStore) page.getBook().getBookFile().getRatingStore())
                                .saveRecords(model.getDescriptor(), model.getRatingObject(), model.detailRatings);
                        if (success) {
                            ((Flagged) model).getFlags().enableSecond();
                            callback.onResult(messageId);
                        }
                    }
                }));
    }

    public interface RatingCallback {

        void onResult(int deleteId);

    }

}
