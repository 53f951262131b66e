package com.melvario.yomemory.common.book.ui.track;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.melvario.yomemory.R;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.Message2;
import org.melvario.ui.ControllerLauncher;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The track and route statistics pages, as a day page and a route viewer make them. */
@RunWith(RobolectricTestRunner.class)
public class TrackStatPagesTest {

    private static List<String> show(ControllerLauncher launcher) {
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (Fragment) launcher.getController()).commitNow();
        TagPhotoBook.idle();
        // the list shows a screenful at a time: scroll through its rows
        final RecyclerView list = (RecyclerView) ((Fragment) launcher.getController()).getView()
                .findViewById(R.id.common_ListView);
        final Set<String> texts = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TagPhotoBook.idle();
            texts.addAll(BookScreens.texts(host));
        }
        return new ArrayList<>(texts);
    }

    @Test
    public void statisticsShowTheTracksNumbers() throws Exception {
        // 0.01 degree of latitude is 1.11 km: 3.33 km in all; 50 m up to 60 m, then 40 m down
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"), TrackBook.point(30.27, 120.15, 20, "01:20"),
                TrackBook.point(30.28, 120.15, 20, "01:30"));
        final TrackData data = book.getBookConfig().getTable(TrackDataTableManager.class).queryPoints(true, 0f,
                book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        final Message2 title = Message2.of("统计");

        List<String> texts = show(BookPageFactory.createTrackStatPage(this, title, new GpsDataPlug.TrackDataPlug(data)));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("01:00 - 01:30", "3.33", "60", "50", "40")));

        texts = show(BookPageFactory.createRouteStatPage(this, title, new GpsDataPlug.RouteDataPlug(data)));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("3.33", "50", "40")));
    }

    @Test
    public void twoPointsGiveNoStatistics() throws Exception {
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"));
        final TrackData data = book.getBookConfig().getTable(TrackDataTableManager.class).queryPoints(true, 0f,
                book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        assertNull(BookPageFactory.createTrackStatPage(this, Message2.of("统计"), new GpsDataPlug.TrackDataPlug(data)));
    }
}
