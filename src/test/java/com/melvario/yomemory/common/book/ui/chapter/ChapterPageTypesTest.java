package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.ui.PageActionHelper;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chapter editor of a book made from the diary template: a page's add menu offers the
 * template's "日记" page type, whose page is made in the attribute editor of the diary class; a page
 * is removed on the confirm dialog's yes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterPageTypesTest {

    @Test
    public void diaryPageIsAddedThroughTheAttributeEditorAndRemoved() throws Exception {
        final BookAccessor book = BookFixtures.createDiaryBook();
        final BookPage chapter = book.getPageStore().createPage(PageType.PLAIN_TYPE.getName(), "第一章", "", 0, null);
        final FragmentActivity chapters = TagPhotoBook.open("book_chapter_edit");
        final BookChapterEditorPage page = TagPhotoBook.page(chapters);
        // the chapter, made before the editor opened, is the book's root page: the list's one row
        assertEquals(1, page.getModel().getNodeList().size());
        final List<PageType.PageTypeInfo> types = book.getPageStore().getPageTypes();
        assertEquals("日记", types.get(1).getName());

        // the chapter row's add menu hands its path and the picked type to the page's action helper
        new PageActionHelper<>(page).startAddPage("/" + chapter.getObject().getId(), 0, types.get(1));
        final ShadowActivity.IntentForResult request = shadowOf(chapters).getNextStartedActivityForResult();
        assertEquals("/tag_attr_edit", request.intent.getData().getPath());
        assertEquals("diary", request.intent.getData().getQueryParameter("type"));
        final FragmentActivity editor = TagPhotoBook.open("tag_attr_edit", "mode", "NEW", "type", "diary");
        assertTrue(TagPhotoBook.texts(editor).containsAll(Arrays.asList("新建日记", "天气", "花费")));
        final Toolbar toolbar = (Toolbar) editor.findViewById(R.id.activity_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_done, 0));
        TagPhotoBook.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(chapters).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TagPhotoBook.idle();
        final List<BookPage> pages = book.getBookConfig().getPageBook().search((String) null);
        assertEquals(2, pages.size());
        final BookPage diary = pages.get(1);
        assertEquals(chapter.getObject().getId(), diary.getPath()[0]);

        // a row's remove button asks first
        new PageActionHelper<>(page).confirmRemovePage(diary);
        TagPhotoBook.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TagPhotoBook.idle();
        assertEquals(1, book.getBookConfig().getPageBook().search((String) null).size());
    }
}
