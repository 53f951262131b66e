/*
 * Viewer page built on RatingPageV4. Its model is a plain RatingPageModel made from the URI with a
 * tag cache for this page, and its view is a RatingViewerController; toolbar titling and data
 * loading are inherited.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.tag.TagCache;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class RatingViewerPageV4 extends RatingPageV4 {

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newRatingModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return newController();
    }

    @NonNull
    @Override
    public java.lang.String getPageName() {
        return "RatingViewerV4";
    }

    @NonNull
    public RatingPageModel newRatingModel(Uri uri) {
        // A plain page model with no target object or flags, unlike the RatingEditorModel that the
        // editor page builds.
        return new RatingPageModel(uri, TagCache.forController(this));
    }

    public RatingViewerController newController() {
        return new RatingViewerController(this);
    }
}
