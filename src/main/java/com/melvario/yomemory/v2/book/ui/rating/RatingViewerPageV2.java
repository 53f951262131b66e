/*
 * Read-only page for a rating. It makes a DetailRatingModel.BasicModel from the URI and a
 * RatingViewerViewV2 as its view. loadData fills the model, sets it to NORMAL or
 * LOAD_FAILED_LOCAL, then notifies the view. The toolbar starts with a fixed title, and
 * updateTitle, called by the view on each model event, swaps in the rated object's text when it is
 * non-empty.
 */
package com.melvario.yomemory.v2.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.rating.RatingLoader;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class RatingViewerPageV2 extends BookDependentPage {

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @Override
    protected void loadData() {
        final DetailRatingModel m = (DetailRatingModel) getControllerModel();
        boolean loaded = false;
        try {
            BookAccessor accessor = getBook();
            // With no object yet, it is resolved from the book config by the model's descriptor;
            // if nothing is found, loaded stays false and ratings are not loaded.
            if (m.isObjectNull()) {
                MutableObject.MutableObjectHolder holder =
                        accessor.getBookConfig().find(m.getDescriptor());
                if (holder != null) {
                    loaded = true;
                    m.accept(holder);
                }
            } else {
                // The object is already present, so the lookup is skipped and only ratings are
                // loaded.
                loaded = true;
            }
            // The result of loadRating decides the final status.
            if (loaded)
                loaded = RatingLoader.loadRating(accessor, m);
        } catch (Exception e) {
            LogUtil.error(getPageName(), "load object failed", e);
            loaded = false;
        }
        // A status is set on every path, exceptions included, before the view is notified.
        if (loaded)
            m.setStatus(Model.LoadState.NORMAL);
        else
            m.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);

        setAnimationEnabled(false);
        notifyChange("loadData");
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // A fixed initial title; updateTitle replaces it once the model holds an object with text.
        toolbar.setTitle(R.string.rating_overall_name);

        return true;
    }

    void updateTitle() {
        Toolbar t = getToolbar();
        // Does nothing before a toolbar exists.
        if (t == null) return;

        DetailRatingModel model = (DetailRatingModel) getControllerModel();
        String title = TagUtils.toText(model.getObject());
        // Falls back to the fixed title when the object gives no text.
        if (ObjectUtils.isEmpty(title))
            t.setTitle(R.string.rating_overall_name);
        else
            t.setTitle(title);
    }

    @NonNull
    public DetailRatingModel createState(Uri uri) {
        return new DetailRatingModel.BasicModel<>(uri);
    }

    public RatingViewerViewV2 createPresenter() {
        return new RatingViewerViewV2(this);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "RatingViewerV2";
    }
}
