package com.melvario.yomemory.common.book.ui.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

        // With the last flag false the store builds the reading request doc, whose params carry
        // the page's object id and title. With it true the store builds doc_edit.
        final FragmentFactory.FragmentRequest view = book.getPageStore().createFragmentRequest(page, true, false);
        assertEquals("doc", view.getPage());
        assertEquals(page.getObject().getId(), view.getParams().getLong("id"));
        assertEquals("第一篇", view.getParams().getString("title"));
        assertTrue(TagPhotoBook.page(open(view, Intent.ACTION_VIEW)) instanceof YmdHtmlViewerPage);
        final FragmentFactory.FragmentRequest edit = book.getPageStore().createFragmentRequest(page, true, true);
        assertEquals("doc_edit", edit.getPage());
        final FragmentActivity editor = open(edit, Intent.ACTION_EDIT);
        assertTrue(TagPhotoBook.page(editor) instanceof YmdEditorPage);
        // The heading 编辑：第一篇, with no 读取出错 text, shows that the editor loaded the page's document
        // rather than an error.
        assertTrue(TagPhotoBook.texts(editor).contains("编辑：第一篇"));
        assertFalse(TagPhotoBook.texts(editor).contains("读取出错"));
    }

    /** 新建文档 on a tag's document, then the snackbar's 查看, as a device runs an app of this target SDK. */
    @Test
    public void newDocumentsFolderIsHandedOnAsAContentUri() {
        // Both storage permissions are granted before the editor opens, so the clicks run as they
        // do for an app that holds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final BookAccessor book = TagPhotoBook.create();
        // A spot object is saved first so the document editor has a stored id to open.
        final DynamicObject spot = book.getRootNode().findClass(TagPhotoBook.SPOT).buildSnapshot();
        assertTrue(book.getBookConfig().getCache().saveObject(spot));
        final FragmentActivity editor = TagPhotoBook.open("doc_edit", "type", TagPhotoBook.SPOT,
                "id", String.valueOf(spot.getObject().getId()));
        BookScreens.find(editor.getWindow().getDecorView(), "新建文档").performClick();
        // Idling after 新建文档 lets the snackbar with 查看 appear.
        shadowOf(Looper.getMainLooper()).idle();
        // a device stops such an app when it hands a file:// URI to another app
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        BookScreens.find(editor.getWindow().getDecorView(), "查看").performClick();
        final Intent view = shadowOf(editor).getNextStartedActivity();
        // The viewer intent must carry a content URI and the read grant flag, which the receiving
        // app needs to open it.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Each call builds its own host and starts the intent that startPageIntent records there,
     * passing null first and request code 0.
     */
    private static FragmentActivity open(FragmentFactory.FragmentRequest request, String action) {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startPageIntent(null, host, request.getPage(), request.getParams(), action, 0);
        return TagPhotoBook.start(shadowOf(host).getNextStartedActivity());
    }
}
