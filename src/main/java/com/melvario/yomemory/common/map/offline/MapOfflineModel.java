/*
 * Page model for the offline-map settings screen. It holds the Baidu and AMap sub-models, its own
 * book filter, and a provider taken from the page URI. The constructor reads the provider and book
 * query parameters only while the model still needs loading.
 */
package com.melvario.yomemory.common.map.offline;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.amap.AmapMoLoader;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoUiState;

import org.melvario.model.Entity;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class MapOfflineModel extends PageBase {

    public static final String PROVIDER_PARAM = "provider";
    private final BaiduMoUiState baiduModel = new BaiduMoUiState(true);
    private final AmapMoLoader amapModel = new AmapMoLoader(true);
    private final BookSelection bookFilter = new BookSelection();
    @NonNull
    private MapProvider provider;

    protected MapOfflineModel(@Nullable Uri uri) {
        super(uri);
        // BAIDU stays the provider when there is no URI or the model is past NEED_LOAD; it is also
        // the fallback passed to fromCode.
        this.provider = MapProvider.BAIDU;
        if (Model.LoadState.NEED_LOAD == getStatus() && null != uri) {
            provider = MapProvider.fromCode(uri.getQueryParameter(PROVIDER_PARAM), MapProvider.BAIDU);
            // When toLong yields Entity.DEFAULT_ID, the filters are left untouched. A URI with
            // book=42 preselects book 42 in both provider filters, but not in this model's own
            // filter.
            long bookId = ObjectUtils.toLong(uri.getQueryParameter("book"), Entity.DEFAULT_ID.longValue());
            if (Entity.DEFAULT_ID.longValue() != bookId) {
                getBaiduModel().getBookFilter().setSelectedIds(new long[]{bookId});
                getAmapModel().getBookFilter().setSelectedIds(new long[]{bookId});
            }
        }
    }

    public BaiduMoUiState getBaiduModel() {
        return baiduModel;
    }

    public AmapMoLoader getAmapModel() {
        return amapModel;
    }

    public BookSelection getBookFilter() {
        return bookFilter;
    }
}
