/*
 * Static helpers that build ControllerLauncher pages for a book's objects: a document viewer or
 * preview, a rating viewer or editor, a map or single-position viewer, and track and route
 * statistics. Each method first checks whether there is enough content for its page and returns
 * null when there is not, so callers must handle a null launcher. When content suffices, a
 * ControllerLauncher.Builder is given a title, a controller or controller class and a model, and
 * is built against the dm object. The rating page chosen depends on the book format version and on
 * whether a new rating is forced.
 */
package com.melvario.yomemory.common.book.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.book.map.BookTagMapPage;
import com.melvario.yomemory.common.book.ui.book.map.ImmutableMapPage;
import com.melvario.yomemory.common.book.ui.doc.DocModel;
import com.melvario.yomemory.common.book.ui.doc.YmdHtmlViewerPage;
import com.melvario.yomemory.common.book.ui.doc.DocEditModel;
import com.melvario.yomemory.common.book.ui.doc.YmdPreviewPage;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.position.YoPositionViewerModel;
import com.melvario.yomemory.common.book.ui.position.PositionPage;
import com.melvario.yomemory.common.book.ui.position.PositionViewerPage;
import com.melvario.yomemory.common.book.ui.position.YoPositionViewerPage;
import com.melvario.yomemory.common.book.ui.rating.DetailRatingModel;
import com.melvario.yomemory.common.book.ui.route.RouteCreateModel;
import com.melvario.yomemory.common.book.ui.route.RouteProvider;
import com.melvario.yomemory.common.book.ui.route.RouteStatPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.track.TrackPageModel;
import com.melvario.yomemory.common.book.ui.track.TrackProvider;
import com.melvario.yomemory.common.book.ui.track.TrackStatPage;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v2.book.ui.rating.RatingEditorPageV2;
import com.melvario.yomemory.v2.book.ui.rating.RatingViewerPageV2;
import com.melvario.yomemory.v4.book.ui.rating.RatingEditorModel;
import com.melvario.yomemory.v4.book.ui.rating.RatingEditorPageV4;
import com.melvario.yomemory.v4.book.ui.rating.RatingPageModel;
import com.melvario.yomemory.v4.book.ui.rating.RatingViewerPageV4;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class BookPageFactory {

    /**
     * @param dm    接口
     * @param book  当前书本
     * @param data  对象
     * @param force 为true时打开预览
     * @return 生成的页面
     */
    @Nullable
    public static ControllerLauncher createControllerPage(
            @NonNull Object dm,
            @NonNull Message2 title,
            @NonNull BookAccessor book,
            @NonNull MutableObject.MutableObjectHolder data,
            @Nullable DocumentBook doc,
            boolean force) {
        // No document page means no launcher; the builder reuses the controller's own model with
        // that model's current status.
        final YomController controller = createDocumentPage(dm, book, data, doc, force);
        if (null == controller) {
            return null;
        }

        final ControllerLauncher.Builder builder = new ControllerLauncher.Builder<>();
        builder.setArguments(title);
        builder.setController(controller);
        builder.setModelWithMode(controller.getControllerModel(), controller.getControllerModel().getStatus());
        return builder.build(dm);
    }

    /**
     * @param dm    接口
     * @param book  当前书本
     * @param data  对象
     * @param force 为true时打开预览
     * @return 生成的页面
     */
    @Nullable
    public static BookDependentPage createDocumentPage(
            @NonNull Object dm,
            @NonNull BookAccessor book,
            @NonNull MutableObject.MutableObjectHolder data,
            @Nullable DocumentBook doc,
            boolean force) {

        // 从page store获取document
        if (!force) {
            // Without force, the document comes from the argument or else from the page store, and
            // a missing one or one with an empty source file yields null. With force these checks
            // are skipped, so doc may still be null for the preview.
            if (null == doc) {
                doc = book.getPageStore().findPageFor(data);
            }
            if (null == doc || ObjectUtils.isEmpty(doc.getSourceFile())) {
                return null;
            }
        }

        // 根据是否force,生成预览或显示document
        final DocumentBook doc2 = doc;
        // force opens YmdPreviewPage with an editable DocEditModel; otherwise the found document
        // is shown in YmdHtmlViewerPage through a DocModel.Viewer.
        if (force) {
            final YmdPreviewPage page = new YmdPreviewPage();
            page.setArguments(page.createModelArguments(dm, new
                    DocEditModel(true, false, book.getBook(), data, doc2)));
            return page;
        }
        final YmdHtmlViewerPage page = new YmdHtmlViewerPage();
        page.setArguments(page.createModelArguments(dm, new DocModel.Viewer(true, book.getBook(), data, doc2)));
        return page;
    }

    /**
     * @param dm             接口
     * @param book           书本
     * @param filter         过滤器
     * @param holder         数据容器
     * @param forceRatingNew force
     * @return 生成的页面
     */
    @SuppressWarnings({"unchecked"})
    @Nullable
    public static ControllerLauncher createRatingPage(
            @NonNull Object dm,
            @NonNull BookAccessor book,
            @NonNull TagCache filter,
            @NonNull MutableObject.MutableObjectHolder holder,
            boolean forceRatingNew) {
        final EncryptedBook encryptedBook = book.getBook();

        final RatingManager<?, ?, ?, ?> bookResource = book.getBookFile();
        // The rating repository is chosen by the held object's type; a type without one yields no
        // page.
        final RatingRepository ratingManager = bookResource.getRatingByKey(holder.getObject().getType());

        if (null == ratingManager) {
            return null;
        }

        // The record is only checked for null: without an existing record, a page is built only
        // when forceRatingNew asks for a new rating.
        final Object ratingItem = bookResource.getRatingStore().createRecordFrom(holder.getObject());
        if (null == ratingItem && !forceRatingNew) {
            return null;
        }

        final ControllerLauncher.Builder builder = new ControllerLauncher.Builder<>();

        // The page title is the repository's label.
        builder.setArguments(Message2.of(ratingManager.getLabel()));

        // 设置rating页面及模型
        final DetailRatingModel model;
        // Books of format version 3 or lower use the V2 pages with DetailRatingModel variants, and
        // later versions use the V4 pages. For example, version 4 with forceRatingNew false gives
        // RatingViewerPageV4 with a RatingPageModel. Of the four models, only the V4 editor model
        // is given the bare object instead of the holder.
        if (encryptedBook.getFormatVersion() <= 3) {
            if (forceRatingNew) {
                model = new DetailRatingModel.EditorModel<>(true, encryptedBook.getSequence(), holder);
                builder.setControllerClass(RatingEditorPageV2.class);
            } else {
                model = new DetailRatingModel.BasicModel<>(true, encryptedBook.getSequence(), holder);
                builder.setControllerClass(RatingViewerPageV2.class);
            }
        } else {
            if (forceRatingNew) {
                builder.setControllerClass(RatingEditorPageV4.class);
                model = new RatingEditorModel(true, encryptedBook.getSequence(), filter, holder.getObject());
            } else {
                builder.setControllerClass(RatingViewerPageV4.class);
                model = new RatingPageModel(true, encryptedBook.getSequence(), filter, holder);
            }
        }

        builder.setModelWithMode(model, Model.LoadState.NEED_LOAD);
        return builder.build(dm);
    }

    @Nullable
    public static ControllerLauncher createMapPage(
            @NonNull Object dm,
            @NonNull MutableObject.MutableObjectHolder holder,
            @NonNull Message2 title,
            @NonNull BookAccessor book,
            @NonNull TagCache filter,
            @Nullable Position3D position,
            @Nullable TrackProvider track,
            @Nullable RouteProvider route,
            @Nullable List<PhotoBookItem> photo,
            @Nullable Map<YoClass, List<DynamicObject>> objectMap) {
        // Track and route data are read only when their providers are given; otherwise they stay
        // null.
        final TrackData trackOptions = null == track ? null : track.getTrackOptions().getData();
        final TrackData routeOptions = null == route ? null : route.getRoute().getData();

        // Each of these four flags is true when that kind of content is absent: no or empty
        // position, no photos and no objects, no or empty track, and no or empty route. For
        // example, a null position with one photo gives hasPosition true and hasPhoto false.
        final boolean hasPosition = null == position || Position2D.isEmpty(position);
        final boolean hasPhoto = CollectionUtils.isEmpty(photo) && CollectionUtils.isAllEmpty(objectMap);
        final boolean hasTrack = null == trackOptions || TrackData.NULL == trackOptions || trackOptions.length <= 0;
        final boolean hasRoute = null == routeOptions || TrackData.NULL == routeOptions || routeOptions.length <= 0;

        // With none of the four kinds of content there is nothing to show, so no page is built.
        if (hasPosition && hasPhoto && hasTrack && hasRoute) {
            return null;
        }
        final ControllerLauncher.Builder builder;
        // Only a position remains, so a single-position viewer is used. DynamicObject holders get
        // YoPositionViewerModel; others get a PositionPage built from the object url.
        if (hasPhoto && hasTrack && hasRoute) {
            // 仅一个位置
            if (DynamicObject.class.isInstance(holder)) {
                builder = new ControllerLauncher.Builder<>();
                builder.setController(new YoPositionViewerPage());
                builder.setArguments(title);
                builder.setModelWithMode(new YoPositionViewerModel(true, book, holder, position), Model.LoadState.NEED_LOAD);
                builder.setArgumentsById(R.string.tag_detail_map);
            } else {
                builder = new ControllerLauncher.Builder<>();
                builder.setController(new PositionViewerPage());
                builder.setArguments(title);
                builder.setModelWithMode(new PositionPage(true, UrlUtil.buildObjectUrl(book.getBook(), holder),
                                position),
                        Model.LoadState.NEED_LOAD);
                builder.setArgumentsById(R.string.tag_detail_map);
            }
        } else {
            // Any photo, object, track or route leads to the full map page, which receives the
            // track and the route as one-element lists even when their data is null.
            builder = new ControllerLauncher.Builder<>();
            builder.setArguments(title);
            builder.setControllerClass(ImmutableMapPage.class);
            final BookTagMapPage model = new BookTagMapPage(true, book.getBook(), filter, photo, objectMap,
                    Collections.singletonList(trackOptions), Collections.singletonList(routeOptions));
            // A present position is added as a single marker layer on top of the other map
            // content.
            if (!hasPosition) {
                model.setLayerItems(Collections.singletonList(new PositionLayerItem.Builder()
                        .setPosition(position)
                        .build()));
            }
            builder.setModelWithMode(model, Model.LoadState.NEED_LOAD);
        }

        return builder.build(dm);
    }

    @Nullable
    public static ControllerLauncher createTrackStatPage(@NonNull Object dm,
                                                         @NonNull Message2 title,
                                                         @NonNull GpsDataPlug plug) {
        final TrackData trackData = plug.getData();
        // A track needs more than two points: a length of 2 returns null, and a length of 3 builds
        // TrackStatPage.
        if (trackData.length <= 2) {
            return null;
        }

        final ControllerLauncher.Builder builder = new ControllerLauncher.Builder<>();
        builder.setArguments(title);
        builder.setControllerClass(TrackStatPage.class);
        builder.setModel(new TrackPageModel(trackData));
        return builder.build(dm);
    }

    @Nullable
    public static ControllerLauncher createRouteStatPage(@NonNull Object dm,
                                                         @NonNull Message2 title,
                                                         @NonNull GpsDataPlug plug) {
        final TrackData trackData = plug.getData();
        // && binds before ||, so null is returned when there are at most two points, or when both
        // the up and down elevationMin are 0.
        if (trackData.length <= 2
                || 0 == trackData.getStatData().up.elevationMin && 0 == trackData.getStatData().down.elevationMin) {
            return null;
        }

        final ControllerLauncher.Builder builder = new ControllerLauncher.Builder<>();
        builder.setArguments(title);
        builder.setControllerClass(RouteStatPage.class);
        // The route page model is built straight from the plug's track data.
        builder.setModel(new RouteCreateModel(trackData));
        return builder.build(dm);
    }

}
