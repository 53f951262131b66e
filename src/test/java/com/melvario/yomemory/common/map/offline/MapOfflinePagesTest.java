/*
 * Robolectric tests of the Baidu and AMap offline map pages. Each test stores a book with one
 * route from Hangzhou to Shanghai, creates the provider's download service, and launches the page
 * by its link. It then acts on city rows or posts events and reads item states from the manager
 * that OfflineMapRegistry holds for that provider. The service is created before the page opens
 * and destroyed in a finally block, so a failed assertion does not leave it behind. The Baidu and
 * AMap tests assert right after the click or the posted event, without settling, and expect the
 * download to be finished already.
 */
package com.melvario.yomemory.common.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineItem.DownloadState;
import com.melvario.yomemory.common.map.offline.amap.AmapMoService;
import com.melvario.yomemory.common.map.offline.amap.AmapOfflineCity;
import com.melvario.yomemory.common.map.offline.baidu.BaiduCity;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.AddressInfo;
import org.melvario.location.ProviderLocation;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline map pages list the cities that the books' tracks pass, and their buttons start
 * downloads through the provider's service; pause and remove go the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOfflinePagesTest {

    /** A book with one track from Hangzhou to Shanghai, with the addresses the app stores. */
    private static BookAccessor bookWithTrack() {
        // The city rows come from the addresses on the two end points: the first gets Hangzhou and
        // the second Shanghai.
        final BookAccessor book = BookFixtures.createLocalBook();
        final ProviderLocation begin = new ProviderLocation(1000L, 30.25, 120.15, 5);
        begin.setAddress(null, new AddressInfo("浙江省", "杭州市", "西湖区"));
        final ProviderLocation end = new ProviderLocation(9000L, 31.23, 121.47, 4);
        end.setAddress(null, new AddressInfo("上海市", "上海市", "黄浦区"));
        // The route is stored through the book's track table, where the offline pages look for the
        // cities a book's tracks pass.
        book.getBookConfig().getTable(TrackObjTableManager.class)
                .accept(new GpsItem.NewRoute("沪杭", "", begin, end));
        return book;
    }

    /**
     * Only the children that the list has attached are searched, so a row out of view is reported
     * as not listed.
     */
    private static View row(Activity screen, String title) {
        final ViewGroup list = (ViewGroup) screen.findViewById(R.id.common_ListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // Names are compared by exact text, and the first match wins.
            if (title.equals(((TextView) row.findViewById(R.id.map_offline_data_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** Downloads Hangzhou from its row and returns the row's status and button texts. */
    private static List<String> downloadedRow(String link, Class<? extends android.app.Service> type) throws Exception {
        // The returned book is not kept; only the route it stores matters here.
        bookWithTrack();
        // The service exists before the page launches so that the download started by the click
        // has a service to go through.
        final ServiceController<? extends android.app.Service> service = Robolectric.buildService(type).create();
        try {
            final Activity screen = SharedScreens.launch(link);
            // The click goes to the button box, not to the button text view inside it.
            row(screen, "杭州市").findViewById(R.id.map_offline_data_btn_box).performClick();
            SharedScreens.settle(screen);
            // The row is looked up again after settling, in case the list has rebound or replaced
            // its views.
            final View row = row(screen, "杭州市");
            return java.util.Arrays.asList(
                    ((TextView) row.findViewById(R.id.map_offline_data_status)).getText().toString(),
                    ((TextView) row.findViewById(R.id.map_offline_data_btn)).getText().toString());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aDownloadedBaiduCityOffersDelete() throws Exception {
        // Status first, then button text: downloaded and delete. Both providers must give the same
        // pair.
        assertEquals(java.util.Arrays.asList("已下载", "删除"), downloadedRow("yomemory://ui/map_offline_baidu", BaiduMoService.class));
    }

    @Test
    public void aDownloadedAmapCityOffersDelete() throws Exception {
        assertEquals(java.util.Arrays.asList("已下载", "删除"), downloadedRow("yomemory://ui/map_offline_amap", AmapMoService.class));
    }

    @Test
    public void baiduPageListsTheTracksCitiesAndDownloadsThroughItsService() throws Exception {
        bookWithTrack();
        final ServiceController<BaiduMoService> service = Robolectric.buildService(BaiduMoService.class).create();
        try {
            final Activity screen = SharedScreens.launch("yomemory://ui/map_offline_baidu");
            final List<String> texts = SharedScreens.texts(screen);
            // the base package is pinned on top, then the cities, each with the book that needs it
            assertEquals("全国基础包", texts.get(texts.indexOf("百度地图离线地图") + 1));
            // The title of the fixture book must also appear, since each city row shows the book
            // that needs it.
            assertTrue(texts.containsAll(java.util.Arrays.asList("杭州市", "上海市", "测试书")));

            // This click is not followed by settling, yet Hangzhou is already SUCCESS while
            // Shanghai stays NOT_DOWNLOAD.
            row(screen, "杭州市").findViewById(R.id.map_offline_data_btn_box).performClick();
            final MapOfflineManager<Integer, ?, BaiduCity> manager = OfflineMapRegistry.get(MapProvider.BAIDU);
            final BaiduCity hangzhou = manager.findItem("杭州市");
            assertSame(DownloadState.SUCCESS, hangzhou.getDownloadState());
            assertSame(DownloadState.NOT_DOWNLOAD, manager.findItem("上海市").getDownloadState());
            // With one of the book's two cities done and the other not, the book is reported as
            // DOWNLOADING.
            assertSame(MapOfflineManager.OfflineStatus.DOWNLOADING,
                    manager.containsBook(hangzhou.getBooks().get(0)));

            final MapOfflinePage<Integer, ?, BaiduCity, ?, ?> page = SharedScreens.page(screen, R.id.basic_content);
            // Removal goes through the page's event. The cast to BaiduMoManager is only needed to
            // reach the provider's offline map and check that the city key's update info is gone.
            page.postRemoveEvent(hangzhou);
            assertNull(((com.melvario.yomemory.common.map.offline
                    .baidu.BaiduMoManager) manager).getOfflineMap().getUpdateInfo(hangzhou.getKey()));
            assertSame(DownloadState.NOT_DOWNLOAD, hangzhou.getDownloadState());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void amapServiceDownloadsAllMissingCitiesAndRemovesOne() throws Exception {
        bookWithTrack();
        final ServiceController<AmapMoService> service = Robolectric.buildService(AmapMoService.class).create();
        try {
            final Activity screen = SharedScreens.launch("yomemory://ui/map_offline_amap");
            final MapOfflinePage<String, ?, AmapOfflineCity, ?, ?> page = SharedScreens.page(screen, R.id.basic_content);
            final MapOfflineManager<String, ?, AmapOfflineCity> manager = OfflineMapRegistry.get(MapProvider.AMAP);
            // Exactly two cities, Hangzhou and Shanghai, so the book is the only source of items.
            assertEquals(2, manager.getItems().size());
            // a start without a city downloads every city of the books
            org.simple.eventbus.EventBus.getDefault().post(
                    new com.melvario.yomemory.common.map.offline.service.Event.BeginEvent<>(
                            com.melvario.yomemory.common.map.offline.service.Event.NONE), "amap");
            // The city title is the assertion message, so a failure names the city.
            for (AmapOfflineCity city : manager.getItems().values()) {
                assertSame(city.getTitle(), DownloadState.SUCCESS, city.getDownloadState());
            }
            final AmapOfflineCity shanghai = manager.findItem("上海市");
            // Removing Shanghai must not touch Hangzhou, which stays SUCCESS.
            page.postRemoveEvent(shanghai);
            assertSame(DownloadState.NOT_DOWNLOAD, shanghai.getDownloadState());
            assertSame(DownloadState.SUCCESS, manager.findItem("杭州市").getDownloadState());
        } finally {
            service.destroy();
        }
    }
}
