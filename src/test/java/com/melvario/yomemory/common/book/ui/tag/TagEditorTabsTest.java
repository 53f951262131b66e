package com.melvario.yomemory.common.book.ui.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.StartApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.photo.ShadowFileImageDecoder;
import com.melvario.yomemory.common.book.ui.tag.edit.TagAttrEditPage;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tabs of the tag editor and viewer on a hiking book (test template tpl/hike: hikes are its day
 * pages, with a track and the same-day frame, a camp refers to its hike and a hike may refer to a
 * camp, a camp's marker shows a note that neither class has): a hike of 2022-05-10 with its camp,
 * and a camp and a hike of 2022-05-12.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTabsTest {

    private BookAccessor book;
    private DynamicObject hike;
    private DynamicObject camp;

    @Before
    public void setUp() throws Exception {
        book = BookFixtures.createTemplateBook("hike");
        hike = save(book, "hike", "2022-05-10T08:00:00Z", "云栖竹径", null);
        save(book, "camp", "2022-05-10T18:00:00Z", "五云山营地", UrlUtil.buildObjectUrl(book.getBook(), hike));
        camp = save(book, "camp", "2022-05-12T18:00:00Z", "龙井营地", null);
        save(book, "hike", "2022-05-12T08:00:00Z", "九溪烟树", null);
    }

    private static DynamicObject save(BookAccessor book, String clazz, String time, String title, String hike) {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("title", title);
        attributes.put("hike", hike);
        final Map<String, Map<String, String>> addons = new HashMap<>();
        addons.put("Time", Collections.singletonMap("object_time", time));
        if ("hike".equals(clazz)) {
            final Map<String, String> track = new HashMap<>();
            track.put("begin_time", time);
            track.put("end_time", time);
            addons.put("Track", track);
        }
        final DynamicObject object = book.getRootNode().findClass(clazz).createFromMaps(attributes, addons);
        assertTrue(book.getBookConfig().getCache().saveObject(object));
        return object;
    }

    private static FragmentActivity edit(DynamicObject object) {
        return TagPhotoBook.open("tag_edit", "type", object.getObject().getEntity().getCode(),
                "id", String.valueOf(object.getObject().getId()));
    }

    private static View tab(FragmentActivity page, String title) {
        return TagPhotoBook.tab(page, R.id.common_tab_box, R.id.common_tab_pagers, title);
    }

    /** Opens the object's viewer, which must have a same-day tab, and returns that tab's list texts. */
    private static List<String> viewerSameDay(DynamicObject object) {
        final FragmentActivity page = TagPhotoBook.open("tag_view", "type", object.getObject().getEntity().getCode(),
                "id", String.valueOf(object.getObject().getId()));
        assertTrue(TagPhotoBook.texts(page).toString(), TagPhotoBook.texts(page).contains("同一天"));
        final RecyclerView list = (RecyclerView) tab(page, "同一天").findViewById(R.id.common_ListView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TagPhotoBook.idle();
        return StartApp.visibleTexts(list);
    }

    /** The same-day tab lists the other classes' objects of the hike's day, and no other day's. */
    @Test
    public void sameDayTabListsTheObjectsOfTheDay() {
        final List<String> texts = StartApp.visibleTexts(tab(edit(hike), "同一天"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("营地", "五云山营地")));
        assertFalse(texts.toString(), texts.contains("龙井营地"));
    }

    /** The viewer of the hike has a same-day tab, and it lists the camp of the hike's day. */
    @Test
    public void viewerSameDayTabListsTheObjectsOfTheDay() {
        final List<String> texts = viewerSameDay(hike);
        assertTrue(texts.toString(), texts.contains("五云山营地"));
        assertFalse(texts.toString(), texts.contains("龙井营地"));
    }

    /** A hike walked without a track has the viewer's same-day tab too, with the camp of its day. */
    @Test
    public void viewerSameDayTabShowsForAHikeWithoutATrack() {
        final DynamicObject walk = book.getRootNode().findClass("hike").createFromMaps(
                Collections.singletonMap("title", "九溪十八涧"),
                Collections.singletonMap("Time", Collections.singletonMap("object_time", "2022-05-12T09:00:00Z")));
        assertTrue(book.getBookConfig().getCache().saveObject(walk));
        assertTrue(viewerSameDay(walk).contains("龙井营地"));
    }

    /** The reference tab shows the camp that refers to the hike, which opens on a tap; a camp nothing refers to shows none. */
    @Test
    public void referenceTabListsTheReferringObjects() {
        final FragmentActivity page = edit(hike);
        final View references = tab(page, "引用");
        assertEquals(Collections.singletonList("营地的引用"), StartApp.visibleTexts(references));
        final RecyclerView list = (RecyclerView) references.findViewById(R.id.tag_list_tangram_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.tag_list_tangram_iconitem_icon_box).performClick();
        assertTrue(TagPhotoBook.texts(TagPhotoBook.start(shadowOf(page).getNextStartedActivity())).contains("五云山营地"));

        assertEquals(Collections.emptyList(), StartApp.visibleTexts(tab(edit(camp), "引用")));
    }

    /** A hike and a camp that refer to each other: the hike's editor shows the camp's marker. */
    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void editorShowsTheMarkerOfACampThatRefersBack() {
        final DynamicObject tent = save(book, "camp", "2022-05-10T19:00:00Z", "梅家坞营地",
                UrlUtil.buildObjectUrl(book.getBook(), hike));
        assertTrue(book.getBookConfig().getCache().setAttribute(hike,
                book.getRootNode().findClass("hike").findAttribute("camp"), UrlUtil.buildObjectUrl(book.getBook(), tent)));
        // the item of the camp field, which holds its title and its marker
        final View field = (View) BookScreens.find(edit(hike).getWindow().getDecorView(), "营地").getParent().getParent();
        assertNotNull(((ImageView) field.findViewById(R.id.tag_attr_edit_marker_view)).getDrawable());
    }

    /** A new hike made for a hike takes the hike's time beside its position. */
    @Test
    public void aNewObjectTakesItsOwnersTime() {
        final FragmentActivity page = TagPhotoBook.open("tag_attr_edit", "mode", "NEW", "type", "hike",
                "owner", UrlUtil.buildObjectUrl(book.getBook(), hike));
        final DynamicObject made = ((TagAttrEditPage) TagPhotoBook.page(page)).getModel().getObject();
        assertEquals(hike.getAddonObject("Time").getValues(), made.getAddonObject("Time").getValues());
    }
}
