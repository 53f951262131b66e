/*
 * Saves a snapshot of a diary object and opens it in tag_edit, where the rating editor fragment is
 * found among nested fragments. The test taps stars on two detail rows and then the computed
 * overall value, backs out, and reopens the object in tag_view to check what is shown. The star
 * and row helpers lay out the editor's RecyclerView by hand, so a row's view holder exists before
 * it is tapped. The find helper walks the fragment managers depth first. Each tap is followed by
 * an idle so that pending main-thread work runs before the next step.
 */
package com.melvario.yomemory.common.book.ui.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.StartApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.v4.book.ui.rating.RatingEditorPageV4;
import com.melvario.yomemory.v4.book.ui.rating.RatingViewerPageV4;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
import org.robolectric.RobolectricTestRunner;

/** The rating of a diary object: edited and saved in its editor (a tab of tag_edit), shown in tag_view. */
@RunWith(RobolectricTestRunner.class)
public class RatingPagesTest {

    @Test
    public void editedRatingIsSavedAndShown() throws Exception {
        final BookAccessor book = BookFixtures.createDiaryBook();
        final DynamicObject diary = book.getRootNode().findClass("diary").buildSnapshot();
        assertTrue(book.getBookConfig().getCache().saveObject(diary));
        final String id = String.valueOf(diary.getObject().getId());

        final FragmentActivity edit = TagPhotoBook.open("tag_edit", "type", "diary", "id", id);
        // The rating editor is a tab inside tag_edit, so it lives in a child fragment manager;
        // find recurses into children to reach it.
        final RatingEditorPageV4 editor = find(edit.getSupportFragmentManager(), RatingEditorPageV4.class);
        assertNotNull(editor);
        TagPhotoBook.idle();
        // rows: the overall value, then 风景 and 美食; 不错 (4) and 一般 (3) give an equal-weight 3.5
        star(editor, 1, R.id.rating_detail_star_4);
        star(editor, 2, R.id.rating_detail_star_3);
        assertTrue(StartApp.visibleTexts(editor.getView()).containsAll(Arrays.asList("3.5", "风景", "4 星")));
        // tapping the computed value saves it as the overall stars
        row(editor, 0).findViewById(R.id.rating_overall_weight_fill).performClick();
        // The viewer opened next can only show 4 and 3 stars if this exit path kept the edited
        // values.
        edit.onBackPressed();
        TagPhotoBook.idle();
        assertTrue(edit.isFinishing());

        final FragmentActivity view = TagPhotoBook.open("tag_view", "type", "diary", "id", id);
        final RatingViewerPageV4 viewer = find(view.getSupportFragmentManager(), RatingViewerPageV4.class);
        assertNotNull(viewer);
        TagPhotoBook.idle();
        assertTrue(StartApp.visibleTexts(viewer.getView()).containsAll(
                Arrays.asList("风景", "4 星", "美食", "3 星", "这一天过得怎样")));
        // The tolerance is zero: the overall bar must read exactly 3, not the 3.5 the editor
        // displayed.
        assertEquals(3f, ((RatingBar) viewer.getView().findViewById(R.id.rating_overall_star)).getRating(), 0f);
    }

    /** Taps a star of the editor's row at the position, as a finger does. */
    private static void star(RatingEditorPageV4 editor, int position, int star) {
        final View button = row(editor, position).findViewById(star);
        // setPressed marks the view as being touched before the click lands, as the system does
        // for a real tap.
        button.setPressed(true);
        button.performClick();
        TagPhotoBook.idle();
    }

    /** The editor's row at the position, laid out. */
    private static View row(RatingEditorPageV4 editor, int position) {
        final RecyclerView list = BookScreens.find(editor.getView(), RecyclerView.class);
        list.scrollToPosition(position);
        // No real layout pass runs in the test, so measuring and laying out at a fixed 1280 by
        // 2000 box makes the RecyclerView bind the rows around the scrolled position; without
        // this, findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1280, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    /**
     * Depth-first search for the first fragment of the type: each fragment is tested itself, then
     * its child fragments, before the next sibling is tried; null comes back when nothing matches.
     */
    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // getFragments can contain null slots; a null entry fails isInstance above and is
            // skipped here instead of being asked for children.
            final F child = f == null ? null : find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
