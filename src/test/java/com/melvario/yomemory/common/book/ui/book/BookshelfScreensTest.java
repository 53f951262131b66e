package com.melvario.yomemory.common.book.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.chapter.BookPagesViewActivity;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The book shelf and the book's own pages: listing, picking, opening, details and editing. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfScreensTest {

    @Before
    public void setUp() {
        BookFixtures.createLocalBook();
        // the shelf's book states, as the app holds them when a user opens a book's page
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void shelfListsTheBookAndATapOpensItsPages() throws Exception {
        final BookshelfActivity shelf = BookScreens.open(BookshelfActivity.class,
                "yomemory://ui/book_list", null);
        // awaitText returns the texts whether or not the wanted one appeared, so containsAll is
        // the real check, and texts.toString() makes the failure message list everything shown.
        final List<String> texts = BookScreens.awaitText(shelf, "测试书：副标题");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("书架", "测试书：副标题", "测试作者")));

        // Clicks the first list item the view tree holds; the started intent is only recorded by
        // the shadow, so the next screen is inspected but not run.
        shelf.findViewById(R.id.book_list_item_click_view).performClick();
        final Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookPagesViewActivity.class.getName(), next.getComponent().getClassName());
        // The started pages screen names the book by its query parameter, here "1".
        assertEquals("1", next.getData().getQueryParameter("book"));
    }

    @Test
    public void pickPageListsTheBooks() throws Exception {
        final BasicActivity pick = BookScreens.open(BasicActivity.class, "yomemory://ui/book_pick", null);
        assertTrue(BookScreens.awaitText(pick, "测试书：副标题").contains("测试书：副标题"));
    }

    @Test
    public void downloadPageOpensWithItsTitle() throws Exception {
        final BasicActivity download = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_download", null);
        assertTrue(BookScreens.awaitText(download, "下载书").contains("下载书"));
    }

    @Test
    public void detailsOfABookWithoutCoverShowItsInfo() throws Exception {
        final BasicActivity local = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_local?book=1", null);
        final List<String> texts = BookScreens.awaitText(local, "基本信息");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("测试书：副标题", "测试作者", "基本信息", "封面")));
    }

    @Test
    public void editPageListsTheEditorsAndInfoEditorShowsTheTitles() throws Exception {
        // The edit screens are opened with ACTION_EDIT; with a null action, BookScreens.open uses
        // ACTION_VIEW.
        final BasicActivity edit = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_edit?book=1", Intent.ACTION_EDIT);
        assertTrue(BookScreens.awaitText(edit, "编辑书籍信息").containsAll(
                java.util.Arrays.asList("编辑书籍信息", "编辑章节", "发布")));

        final BasicActivity info = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_info_edit?book=1", Intent.ACTION_EDIT);
        assertTrue(BookScreens.awaitText(info, "副标题").containsAll(java.util.Arrays.asList("测试书", "副标题")));
    }

    /** 更新模板 of an installed book picks a folder of the app's template folder and brings in its classes and objects. */
    @Test
    public void templateUpdatePicksATemplateFolderAndUpdatesTheBook() throws Exception {
        // The returned book is kept so that its class definitions can be counted after the update.
        final BookAccessor book = FormatBooks.edit(4, 14);
        // the user has granted the storage permission and put a template in the app's template folder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The template is copied from the test resources under /tpl/cafes/ into a folder named
        // cafes inside the app's template folder, overwriting any earlier copy.
        final String template = AppPaths.resolvePath(DirType.TEMPLATE, "cafes");
        for (String file : new String[]{"tag.json", "renderer.json"}) {
            FileUtils.TextFile.writeText(template + "/" + file, new String(BookshelfScreensTest.class
                    .getResourceAsStream("/tpl/cafes/" + file).readAllBytes(), StandardCharsets.UTF_8),
                    FileUtils.WriteMode.OVERWRITE);
        }
        final BasicActivity edit = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_edit?book=14", Intent.ACTION_EDIT);
        BookScreens.awaitText(edit, "编辑书籍信息");
        edit.findViewById(R.id.book_template_update).performClick();

        // The button starts an activity for a result; its intent names no class, so the package
        // manager resolves it, and it must reach the file_pick page rooted at the template folder.
        final Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(BasicActivity.class.getName(),
                edit.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        assertEquals("/file_pick", pick.getData().getPath());
        assertEquals(AppPaths.resolvePath(DirType.TEMPLATE), pick.getData().getQueryParameter("dir"));
        // Answers the pick as the picker would, with the chosen template folder as new_value; the
        // update then runs and reports through a toast.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("new_value", template));
        assertEquals("模板已更新", ShadowToast.getTextOfLatestToast());
        // The expected count of cafe definitions comes from the copied template files.
        assertEquals(3, book.getBookConfig().getDefinitions().queryAll("cafe").size());
    }

    /** 导入封面 in book_edit sets an installed book's cover from a JPEG, and book_local's 封面 tab shows it. */
    @Test
    public void importedFrontCoverShowsInTheLocalCoverTab() throws Exception {
        FormatBooks.edit(4, 14);
        // The shelf's states are refreshed again after the installed book is created, so the
        // details screen can find book 14.
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        final File jpeg = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cover.jpg");
        // An 8×8 all-red picture; JPEG encoding is lossy, so the pixel check below uses thresholds
        // rather than exact equality.
        final Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final BasicActivity edit = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_edit?book=14", Intent.ACTION_EDIT);
        BookScreens.awaitText(edit, "编辑书籍信息");
        edit.findViewById(R.id.book_edit_front_cover).performClick();
        // Answers the picker that the cover button started with the JPEG's path, as a file pick
        // would.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("new_value", jpeg.getPath()));
        assertEquals("封面已更新", ShadowToast.getTextOfLatestToast());

        final BasicActivity local = BookScreens.open(BasicActivity.class, "yomemory://ui/book_local?book=14", null);
        BookScreens.awaitText(local, "封面");
        // coverTabImage switches to the 封面 tab and waits for its image; the top-left pixel must be
        // mostly red, with its hex value as the failure message.
        final int pixel = BookScreens.coverTabImage(local).getPixel(0, 0);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }
}
