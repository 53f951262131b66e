/*
 * Page that edits a rating. It makes a DetailRatingModel.EditorModel from the URI as its state and
 * a RatingEditorViewV2 as its view. It hands loading and back-press handling to one RatingEditor
 * bound to this page. The view reaches the same delegate through getRatingEditor to save or edit
 * entries, so loads and saves share one editor.
 */
package com.melvario.yomemory.v2.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.rating.RatingEditor;
import com.melvario.yomemory.v2.book.rating.RatingRecord;

import org.melvario.mvc.Marker2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class RatingEditorPageV2 extends BookDependentPage implements Marker2 {

    /**
     * Built with this page as its owner, and kept for the page's lifetime so every load, save and
     * finish goes through this one editor.
     */
    final RatingEditor<RatingRecord, DetailRatingModel.EditorModel<RatingRecord>> editDelegate
            = new RatingEditor<>(this);

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createEditorView();
    }

    public RatingEditorPageV2() {
        setAnimationEnabled(false);
    }

    @Override
    protected boolean handleBackPress() {
        // When the editor consumes the back press, for example to finish a pending rating, the
        // page stays open; otherwise default back handling runs.
        if (editDelegate.finishRating()) return true;
        return super.handleBackPress();
    }

    @Override
    protected void loadData() {
        editDelegate.loadRating();
        // Notifies only after loadRating returns, so the view rebinds with the loaded rating.
        notifyChange("loadData");
    }

    @NonNull
    public DetailRatingModel.EditorModel<RatingRecord> createState(Uri uri) {
        return new DetailRatingModel.EditorModel<>(uri);
    }

    public RatingEditorViewV2 createEditorView() {
        return new RatingEditorViewV2(this);
    }

    RatingEditor<RatingRecord, DetailRatingModel.EditorModel<RatingRecord>> getRatingEditor() {
        return editDelegate;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "RatingEditorV2";
    }
}
