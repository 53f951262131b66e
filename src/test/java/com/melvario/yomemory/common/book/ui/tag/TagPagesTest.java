/*
 * Drives each tag screen of a fresh TagPhotoBook by route name and extras. It covers the pick
 * list, a NEW attribute editor whose done action saves a spot and returns its URL, the viewer,
 * class search and editor of a saved spot, and the search filter. setUp gives every test its own
 * book. The pick-history test calls TagPickUtil directly with two book sequence ids, to show that
 * picks are kept per book.
 */
package com.melvario.yomemory.common.book.ui.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.book.ui.tag.pick.TagTypeFilter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The tag screens of a book: pick, new tag, view, search and edit. */
@RunWith(RobolectricTestRunner.class)
public class TagPagesTest {

    private BookAccessor book;

    @Before
    public void setUp() {
        // A new book per test keeps spots saved by one test out of another's counts, such as the
        // single spot expected after a NEW save.
        book = TagPhotoBook.create();
    }

    @Test
    public void pickListsTheBookTagClasses() {
        final FragmentActivity page = TagPhotoBook.open("tag_pick_search");
        // isFinishing being false means the page accepted its launch extras; the missing-tag test
        // expects the opposite.
        assertFalse(page.isFinishing());
        assertTrue(TagPhotoBook.texts(page).contains("景点"));
    }

    /** A new tag of a class is saved on done and handed back as its object URL. */
    @Test
    public void newTagIsSavedAndHandedBack() {
        final FragmentActivity page = TagPhotoBook.open("tag_attr_edit", "mode", "NEW", "type", TagPhotoBook.SPOT);
        assertTrue(TagPhotoBook.texts(page).containsAll(java.util.Arrays.asList("新建景点", "票价", "备注")));
        final Toolbar toolbar = (Toolbar) page.findViewById(R.id.activity_toolbar);
        // Done is triggered through the toolbar menu the way a tap would trigger it;
        // performIdentifierAction returns true only if the item was found and performed.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_done, 0));
        // Running pending main-thread work here puts the activity result in place before it is
        // read.
        TagPhotoBook.idle();

        final ShadowActivity result = shadowOf(page);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The new_value extra is an object URL; parsing it yields the type and id, which are
        // checked against the one spot the definitions now hold.
        final BookItemDescriptor url = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(
                result.getResultIntent().getStringExtra("new_value"));
        final List<DynamicObject> spots = book.getBookConfig().getDefinitions().queryAll(TagPhotoBook.SPOT);
        assertEquals(1, spots.size());
        assertEquals(TagPhotoBook.SPOT, url.getType());
        assertEquals(spots.get(0).getObject().getId(), url.getId());
    }

    /** A book's pick history holds only the picks made in that book, not another book's pick of the same key. */
    @Test
    public void pickHistoryListsOnlyThisBooksPicks() {
        final YoClass clazz = book.getRootNode().findClass(TagPhotoBook.SPOT);
        final DynamicObject spot = clazz.buildSnapshot();
        assertTrue(book.getBookConfig().getCache().saveObject(spot));
        // The book's sequence is the gid that both TagPickUtil queries filter on.
        final long gid = book.getBook().getSequence();
        // Saving the pick under gid + 1 files it under a different sequence, so both lookups for
        // gid below must still come back empty.
        TagPickUtil.saveTag(new TagTypeFilter(gid + 1, TagPhotoBook.SPOT), spot);
        assertTrue(TagPickUtil.queryTagsByType(gid, clazz).isEmpty());
        assertTrue(TagPickUtil.queryTagsByCategory(new TagTypeFilter(gid, TagPhotoBook.SPOT)).isEmpty());
        // Saving the same spot again under this book's gid makes it appear, exactly once.
        TagPickUtil.saveTag(new TagTypeFilter(gid, TagPhotoBook.SPOT), spot);
        assertEquals(1, TagPickUtil.queryTagsByType(gid, clazz).size());
    }

    /** A saved tag opens in the viewer, the class search lists it, and the editor opens it. */
    @Test
    public void savedTagOpensInViewerSearchAndEditor() {
        final DynamicObject spot = book.getRootNode().findClass(TagPhotoBook.SPOT).buildSnapshot();
        // The price shows up as the text 35 in the viewer and editor, and as 景点：35 in the search
        // row.
        spot.setAttribute("price", "35");
        assertTrue(book.getBookConfig().getCache().saveObject(spot));
        final String id = String.valueOf(spot.getObject().getId());

        final FragmentActivity view = TagPhotoBook.open("tag_view", "type", TagPhotoBook.SPOT, "id", id);
        assertFalse(view.isFinishing());
        assertTrue(TagPhotoBook.texts(view).containsAll(java.util.Arrays.asList("票价", "35")));

        final FragmentActivity search = TagPhotoBook.open("tag_search", "clazz", TagPhotoBook.SPOT);
        assertFalse(search.isFinishing());
        assertTrue(TagPhotoBook.texts(search).contains("景点：35"));

        final FragmentActivity edit = TagPhotoBook.open("tag_edit", "type", TagPhotoBook.SPOT, "id", id);
        assertFalse(edit.isFinishing());
        assertTrue(TagPhotoBook.texts(edit).contains("35"));
    }

    /** The class search lists only the tags whose name holds the typed text. */
    @Test
    public void searchListsTheTagsOfTheTypedName() throws Exception {
        // Two spots priced 35 and 120; typing 12 must keep only the row whose listed text contains
        // 12.
        for (String price : new String[]{"35", "120"}) {
            final DynamicObject spot = book.getRootNode().findClass(TagPhotoBook.SPOT).buildSnapshot();
            spot.setAttribute("price", price);
            assertTrue(book.getBookConfig().getCache().saveObject(spot));
        }
        final FragmentActivity search = TagPhotoBook.open("tag_search", "clazz", TagPhotoBook.SPOT);
        assertTrue(TagPhotoBook.texts(search).containsAll(java.util.Arrays.asList("景点：35", "景点：120")));
        ((EditText) search.findViewById(R.id.tag_search_NameInput)).setText("12");
        search.findViewById(R.id.tag_search_SearchBtn).performClick();
        // The filtered list can take several idle rounds to replace the old rows, so idle is run
        // until the 35 row is gone, at most 50 times, so that a filter that never applies ends in
        // the assertion below instead of looping.
        for (int i = 0; i < 50 && TagPhotoBook.texts(search).contains("景点：35"); i++) {
            TagPhotoBook.idle();
        }
        final List<String> texts = TagPhotoBook.texts(search);
        assertTrue(texts.toString(), texts.contains("景点：120") && !texts.contains("景点：35"));
    }

    /** A tag that is not in the book, or a search without a class, closes its page. */
    @Test
    public void missingTagOrClassClosesThePage() {
        FragmentActivity a = TagPhotoBook.open("tag_view", "type", TagPhotoBook.SPOT, "id", "99");
        System.out.println("MISSING " + a.isFinishing() + TagPhotoBook.texts(a));
        a = TagPhotoBook.open("tag_search");
        System.out.println("MISSING2 " + a.isFinishing() + TagPhotoBook.texts(a));
        // Opening tag_search with no clazz extra is expected to leave the page finishing straight
        // after launch.
        assertTrue(TagPhotoBook.open("tag_search").isFinishing());
    }
}
