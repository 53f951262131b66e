/*
 * Robolectric tests of client search. They cover the search tab of the main screen, a result page
 * launched with a keyword and a book filter, the history and favourites this search leaves in the
 * author database, and the switch from the result list to its map. Screens are checked through
 * their visible texts. The grouping test builds its books and records in memory and calls
 * SearchHelper.buildSearchGroups directly.
 */
package com.melvario.yomemory.common.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.SearchFavoriteTable.SearchFavorite;
import com.melvario.yomemory.common.database.SearchHistoryTable.SearchHistoryRecord;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.StatefulModel;
import org.robolectric.RobolectricTestRunner;

/** The search tab, a keyword search and its history, the search favourites and the results' map. */
@RunWith(RobolectricTestRunner.class)
public class ClientSearchPagesTest {

    /**
     * books=1 must be the fixture book's id, since the history test expects LOCAL_BOOK as the
     * record's target book.
     */
    private static final String RESULT = "yomemory://ui/client_search_result?keyword=测试&books=1";

    private static Activity searchTab() throws Exception {
        // A null link opens the main screen, and checking the search radio button switches to its
        // tab.
        final Activity main = SharedScreens.launch(null);
        ((RadioGroup) main.findViewById(R.id.home_tab)).check(R.id.home_tab_search);
        // Settling lets the tab's page build before its texts are read.
        return SharedScreens.settle(main);
    }

    @Test
    public void searchTabListsItsSections() throws Exception {
        BookFixtures.createLocalBook();
        final List<String> texts = SharedScreens.texts(searchTab());
        assertTrue(texts.containsAll(Arrays.asList("请输入要搜索的关键字", "照片地图", "附近",
                "收藏的搜索", "收藏的对象")));
    }

    @Test
    public void searchTabWithoutBooksOffersTheDownload() throws Exception {
        // No book is created, so the tab shows its empty state and the download offer.
        final List<String> texts = SharedScreens.texts(searchTab());
        assertTrue(texts.containsAll(Arrays.asList("这里还什么都没有，下拉刷新试试", "下载书籍", "下拉刷新")));
    }

    @Test
    public void keywordSearchIsKeptInTheHistoryAndAsFavourite() throws Exception {
        BookFixtures.createLocalBook();
        // Launching the result page stores the keyword in the history that the later checks read.
        final Activity result = SharedScreens.launch(RESULT);
        assertTrue(SharedScreens.texts(result).contains("在《测试书》中搜索：测试"));
        // the input page lists the keyword with the book it was searched in
        assertTrue(SharedScreens.texts(SharedScreens.launch("yomemory://ui/client_search"))
                .containsAll(Arrays.asList("最近", "测试", "测试书")));
        // a favourite keyword of the history shows on the search tab
        assertTrue(SearchHelper.updateFavorite("测试", true));
        // The first favourited record must be the keyword just searched, together with the book it
        // was searched in.
        final List<SearchHistoryRecord> history = AuthorDatabaseManager.getInstance()
                .getTable(SearchHistoryTableManager.class).findFavorited();
        assertEquals("测试", history.get(0).getKeyWord());
        assertEquals(BookFixtures.LOCAL_BOOK, history.get(0).getTargetBook());
        final List<String> tab = SharedScreens.texts(searchTab());
        assertTrue(tab.contains("测试"));
        // The empty-favourites text must be gone once one favourite exists.
        assertFalse(tab.contains("还没有收藏的搜索"));
    }

    @Test
    public void resultsOpenOnTheMap() throws Exception {
        BookFixtures.createLocalBook();
        final Activity result = SharedScreens.launch(RESULT);
        final ClientSearchListPage list = SharedScreens.page(result, R.id.basic_content);
        // performIdentifierAction returns true only when the map item was handled. next then gives
        // the activity it started.
        assertTrue(list.getToolbar().getMenu().performIdentifierAction(R.id.menu_map, 0));
        final Activity map = SharedScreens.next(result);
        final ClientSearchMapPage page = SharedScreens.page(map, R.id.basic_content);
        assertEquals(StatefulModel.LoadState.NORMAL, page.getModel().getStatus());
    }

    @Test
    public void historyGroupsPutFavouritesFirstThenTheNewest() {
        // Only books 2 and 3 exist. Book 9 is left out so that its record has no book.
        final Map<Long, EncryptedBook> books = new HashMap<>();
        for (long gid = 2; gid <= 3; gid++) {
            final EncryptedBook book = new EncryptedBook(4, "书" + gid, "", BookFixtures.signIn());
            book.setGid(gid);
            books.put(gid, book);
        }
        final List<SearchHistoryGroup> groups = SearchHelper.buildSearchGroups(books, Arrays.asList(
                SearchHistoryRecord.create("旧", 2L, 1, 1000L),
                SearchHistoryRecord.create("新", 2L, 1, 3000L),
                SearchHistoryRecord.create("新", 3L, 0, 2000L),
                SearchHistoryRecord.create("删", 9L, 1, 9000L), // its book is gone
                SearchHistoryRecord.create("藏", 3L, 1, 500L)),
                Collections.singletonMap("藏", SearchFavorite.create("藏")));
        // Five records make three groups: the record of book 9 is dropped, and the two records for
        // 新 merge into one.
        assertEquals(3, groups.size());
        // 藏 comes first although its time of 500 is the oldest, because it is a favourite. After
        // it comes 新 at 3000, then 旧 at 1000.
        assertEquals("藏", groups.get(0).getCriteria().getKeyword());
        assertEquals("新", groups.get(1).getCriteria().getKeyword());
        assertEquals("旧", groups.get(2).getCriteria().getKeyword());
        // one keyword searched in two books is one group over both
        assertEquals(2, groups.get(1).getRecords().size());
        assertEquals(2, groups.get(1).getCriteria().getBookFilter().getSelectedIds().size());
        // The latest time of a group is that of its newest record: 3000 over 2000.
        assertEquals(3000L, groups.get(1).getLatestTime());
    }
}
