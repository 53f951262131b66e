package com.melvario.yomemory.common.book.ui.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A plain page's document: the page type's request opens it with "doc" to read and with
 * "doc_edit" to edit, through FragmentFactory as a page of the book opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlainDocPageTest {

    @Test
    public void plainPageOpensItsDocumentToReadAndToEdit() throws Exception {
        final BookAccessor book = BookFixtures.createDiaryBook();
        final BookPage page = book.getPageStore().createTextPage("", "第一篇", 0);

        final FragmentFactory.FragmentRequest view = book.getPageStore().createFragmentRequest(page, true, false);
        assertEquals("doc", view.getPage());
        assertEquals(page.getObject().getId(), view.getParams().getLong("id"));
        assertEquals("第一篇", view.getParams().getString("title"));
        assertTrue(TagPhotoBook.page(open(view, Intent.ACTION_VIEW)) instanceof YmdHtmlViewerPage);
        final FragmentFactory.FragmentRequest edit = book.getPageStore().createFragmentRequest(page, true, true);
        assertEquals("doc_edit", edit.getPage());
        final FragmentActivity editor = open(edit, Intent.ACTION_EDIT);
        assertTrue(TagPhotoBook.page(editor) instanceof YmdEditorPage);
        assertTrue(TagPhotoBook.texts(editor).contains("编辑：第一篇"));
        assertFalse(TagPhotoBook.texts(editor).contains("读取出错"));
    }

    private static FragmentActivity open(FragmentFactory.FragmentRequest request, String action) {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startPageIntent(null, host, request.getPage(), request.getParams(), action, 0);
        return TagPhotoBook.start(shadowOf(host).getNextStartedActivity());
    }
}
