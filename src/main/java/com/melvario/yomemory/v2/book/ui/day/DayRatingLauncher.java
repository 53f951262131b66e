package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.rating.RatingConfig;
import com.melvario.yomemory.v2.book.ui.rating.RatingEditorPageV2;
import com.melvario.yomemory.v2.book.ui.rating.RatingViewerPageV2;

import org.melvario.model.ObjectDescriptor;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.ControllerLauncher.Builder;

/**
 * Launcher for rating detail operations.
 */
public class DayRatingLauncher {
    /**
     * Build Launcher for day page rating detail. 
     * 
     * @param manager from acitity.
     * @param book to use,
     * @param page page.
     * @param isEdit whether editable.
     * @return {@link ControllerLauncher} instance, maybe null when there
     *         is
     *         no rating configured.
     */
    @Nullable
    protected static ControllerLauncher buildRatingPage(@NonNull Object manager,
            @NonNull BookAccessor book, BaseDayPage<BookPage> page, boolean isEdit) {
        // No launcher is built when the book file has no rating config for the book page type, or
        // when the page has no rating items.
        final BookPage bookPage = page.getPage();
        final RatingConfig rc = (RatingConfig)book.getBookFile()
                .getRatingByKey(ObjectType.BOOK_PAGE.getCode());
        if (rc == null || rc.getItemCount() <= 0) { return null; }

        // isEdit chooses the editor or viewer rating page. Both get the config label as argument
        // and a model for this page.
        final Builder b = new Builder<>();
        if (isEdit) {
            b.setControllerClass(RatingEditorPageV2.class);
        } else {
            b.setControllerClass(RatingViewerPageV2.class);
        }
        b.setArgumentsByName(rc.getLabel());
        // The model starts in NEED_LOAD, so the rating page loads its data itself when it opens.
        b.setModelWithMode(
                new DetailRatingModel.BasicModel(true, page.getBookId(), (ObjectDescriptor)bookPage),
                Model.LoadState.NEED_LOAD
        );
        return b.build(manager);
    }
}
