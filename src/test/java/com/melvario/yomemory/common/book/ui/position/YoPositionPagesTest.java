/*
 * Imports one photo into a tag-photo book and builds its object URL. It then opens that URL as the
 * target of the position viewer and of the position editor. For each page it checks that the model
 * loads as NORMAL and that it points at the imported photo's id. A third launch passes a URL of
 * the same type with id 99, and the editor's controller model must then report INVALID.
 */
package com.melvario.yomemory.common.book.ui.position;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.photo.PhotoImporter;
import com.melvario.yomemory.common.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/** The book-bound position viewer and editor of an imported photo. */
@RunWith(RobolectricTestRunner.class)
public class YoPositionPagesTest {

    @Test
    public void photoPositionOpensInViewerAndEditor() throws Exception {
        final BookAccessor book = TagPhotoBook.create();
        final PhotoBookItem photo = PhotoImporter.importFile(book, TagPhotoBook.picture("a.jpg", 40, 30));
        // The object URL is the only link from the pages to the photo; the assertions below check
        // that each page resolves it back to the photo's id.
        final String target = UrlUtil.buildObjectUrl(book.getBook(), photo.getKey());

        // The lat and lon extras are passed beside the target, but this test checks only the load
        // state and the target object.
        final FragmentActivity viewer = TagPhotoBook.open("yo_position", "target", target,
                "lat", "30.5", "lon", "114.25");
        final YoPositionViewerModel shown = (YoPositionViewerModel) ((YoPositionViewerPage) TagPhotoBook.page(viewer)).getModel();
        assertEquals(Model.LoadState.NORMAL, shown.getStatus());
        assertEquals(photo.getId(), shown.getYoPlug().getTargetObject().getKey().getId());

        final FragmentActivity editor = TagPhotoBook.open("yo_position_edit", "target", target);
        final BookPositionPage edited = (BookPositionPage) ((YoPositionEditorPage) TagPhotoBook.page(editor))
                .getControllerModel();
        assertEquals(Model.LoadState.NORMAL, edited.getStatus());
        assertEquals(photo.getId(), edited.getYoPlug().getTargetObject().getKey().getId());

        // a target that names no stored photo
        final FragmentActivity missing = TagPhotoBook.open("yo_position_edit", "target",
                UrlUtil.buildObjectUrl(book.getBook().getSequence(), photo.getKey().getType(), 99L));
        // The expected INVALID rests on id 99 naming no stored photo in this freshly created book.
        assertEquals(Model.LoadState.INVALID, ((YoPositionEditorPage) TagPhotoBook.page(missing))
                .getControllerModel().getStatus());
    }
}
