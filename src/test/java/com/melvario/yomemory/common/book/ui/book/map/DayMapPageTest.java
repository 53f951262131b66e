package com.melvario.yomemory.common.book.ui.book.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.track.TrackBook;
import com.melvario.yomemory.common.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.addon.TimeAddon;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/**
 * The day map of a diary book, whose day class has no marker renderer: one day page with a GPS
 * track of that day.
 */
@RunWith(RobolectricTestRunner.class)
public class DayMapPageTest {

    /** 2016-05-26 09:00 UTC: the day page spans a day from then, with the track below. */
    private static final long TIME = 1464253200000L;

    @Test
    public void dayWithoutMarkerRendererShowsItsTrackAndMarker() throws Exception {
        final BookAccessor book = BookFixtures.createDiaryBook();
        final YoClass diary = book.getRootNode().findClass("diary");
        final DynamicObject object = diary.buildSnapshot();
        ((TimeAddon) diary.findAddon(TimeAddon.CODE)).writeValue(object, TIME);
        assertTrue(book.getBookConfig().getCache().saveObject(object));
        assertNotNull(book.getPageStore().createPage("日记", null, "", 0,
                UrlUtil.buildObjectUrl(book.getBook(), object)));
        TrackBook.importPoints(TrackBook.point(30.25, 120.15, 10, "10:00"),
                TrackBook.point(30.26, 120.16, 10, "10:30"), TrackBook.point(30.27, 120.17, 10, "12:00"));

        final FragmentActivity screen = TagPhotoBook.open("day_map");
        final DayMapPage page = TagPhotoBook.page(screen);
        assertEquals(Model.LoadState.NORMAL, page.getControllerModel().getStatus());
        // the page's begin marker, with the default icon, and its track
        final MapView map = BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
        assertEquals(1, TagPhotoBook.overlays(map, Marker.class).size());
        assertEquals(1, TagPhotoBook.overlays(map, Polyline.class).size());
    }
}
