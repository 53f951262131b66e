/*
 * List page for every route in a book. It maps the generic GPS list actions (select, export,
 * remove, import and GPX writing) onto route objects from the route object table and points from
 * the route data table. Select and export open the route through BookNavigator. Remove asks for
 * confirmation first. Import gets a path from RouteImportPage, then starts RouteFileParseService
 * and shows a progress dialog. ProgressEvents tagged RouteFileParseService reach
 * onParseFileProgress through the event bus. That method turns them into Progress posts for the
 * dialog and reloads the list when parsing finishes.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.gps.GpsListEditorPage;
import com.melvario.yomemory.common.service.FileStatus;
import com.melvario.yomemory.common.service.FileTaskState;
import com.melvario.yomemory.common.service.ProgressEvent;
import com.melvario.yomemory.common.service.RouteFileParseService;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.location.GpsOffset;
import org.melvario.model.Message2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.g.export.GpxExporter;

public class RouteListEditorPage extends GpsListEditorPage {

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        return createRouteModel(uri);
    }

    @Override
    protected void onAdd() {
    }

    @Override
    protected void onSelect(@NonNull final GpsItem item) {
        // The item is cast to a loaded route, so this list must hold only route items.
        viewRouteItem((GpsItem.LoadedRoute) item);
    }

    @Override
    protected void onExport(@NonNull final GpsItem item) {
        editRouteItem((GpsItem.LoadedRoute) item);
    }

    @Override
    protected void onRemove(@NonNull final GpsItem item) {
        onRouteRemove((GpsItem.LoadedRoute) item);
    }


    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @Override
    protected TrackTableManager getObjStore() {
        return getTrackStore();
    }

    @Override
    protected GpsDataAccess getPointSource() {
        return getRouteStore();
    }

    public RouteListPage createPresenter() {
        return new RouteListPage(this);
    }

    @NonNull
    public RouteListModel createRouteModel(final Uri uri) {
        return new RouteListModel(uri);
    }

    @Override
    protected Message2 getTitle() {
        return Message2.ofResId(R.string.route_list_all);
    }

    protected RouteObjTableManager getTrackStore() {
        return getBook().getBookConfig().getTable(RouteObjTableManager.class);
    }

    protected RouteDataTableManager getRouteStore() {
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    @Override
    protected void openMapTrack() {
        // The map page receives this book's id and a wildcard route parameter through a yomemory
        // ui Uri opened with ACTION_VIEW.
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("map_track")
                .addParam("book", String.valueOf(((RouteListModel) getControllerModel()).getBookId()))
                .addParam("route", "*")
                .toUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        startActivity(intent);
    }

    /**
     * Opens the route with the true flag. An OK result reloads the list so edits made there show
     * up; any other result leaves the list as it was.
     */
    protected void viewRouteItem(@NonNull final GpsItem.LoadedRoute route) {
        BookNavigator.startBookActivity(this, getActivity(),
                ((RouteListModel) getControllerModel()).getBook(), route, true,
                createRequestCode("RouteListEditor.EditRoute",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                    @Nullable final Intent data) {
                                if (Activity.RESULT_OK != resultCode) {return;}
                                loadDataAsync("after route edited");
                            }
                        }));
    }

    /**
     * Opens the route with the false flag and request code 0, with no result callback, so the list
     * is not reloaded afterwards.
     */
    protected void editRouteItem(@NonNull final GpsItem.LoadedRoute route) {
        BookNavigator.startBookActivity(this, getActivity(),
                ((RouteListModel) getControllerModel()).getBook(), route, false, 0);
    }

    protected void onRouteRemove(@NonNull final GpsItem.LoadedRoute route) {
        // Nothing is removed until the user confirms. After an OK answer the list reloads whether
        // the removal succeeded or failed, and a toast reports which.
        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.ui_route_remove_title),
                Message2.ofResIdWithArgs(R.string.ui_route_remove_msg, route.getName()),
                createRequestCode("RouteListEditor.RemoveRoute",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                    @Nullable final Intent data) {
                                if (Activity.RESULT_OK != resultCode) {return;}
                                if (removeTrack(route)) {
                                    UiUtil.showToast(R.string.ui_route_remove_success);
                                } else {
                                    UiUtil.showToast(R.string.ui_route_remove_failed);
                                }
                                loadDataAsync("removeInfo");
                            }
                        }));
    }

    @Override
    protected void onImport() {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) { return; }

        final RouteListModel model = (RouteListModel) getControllerModel();

        FragmentFactory.startPage(this, activity, new RouteImportPage(),
                new RouteInfo(false, model.getBook(), ""),
                createRequestCode(importRequest, new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(final int resultCode,
                            @Nullable final Intent data) {
                        if (Activity.RESULT_OK != resultCode) { return; }
                        if (data == null) { return; }
                        final String path = data.getStringExtra("path");
                        if (ObjectUtils.isEmpty((CharSequence) path)) {
                            return;
                        }
                        // The offset is looked up by the name the import page returned. The offset
                        // may be null, and startParseService then leaves the offset extra out.
                        final GpsOffset offset =
                                GpsOffset.forName(data.getStringExtra("gps_offset"));
                        startParseService(offset, path);
                    }
                }));
    }

    @Override
    protected void writeItem(@NonNull final GpxExporter exporter,
            @NonNull final GpsItem item,
            @NonNull final TrackData track) {
        writeRoute(exporter, (GpsItem.LoadedRoute) item, track);
    }

    /**
     * Writes the points in stored order from index 0 to track.length - 1 as latitude, longitude
     * and altitude. A track with length 0 gives a route with a name and description but no points.
     */
    protected void writeRoute(@NonNull final GpxExporter exporter,
            @NonNull final GpsItem.LoadedRoute route,
            @NonNull final TrackData track) {
        final GpxExporter.PathWriter.RouteWriter writer =
                exporter.beginRoute(route.getName(), route.getDesc());
        // write point data
        for (int colIdx = 0; colIdx <
                track.length; colIdx++) {
            writer.writePoint(
                    track.getLatitude(colIdx),
                    track.getLongitude(colIdx),
                    track.getAltitude(colIdx)
            );
        }
    }

    /**
     * Does nothing when the page has no host activity. In that case no dialog is shown and no
     * service is started.
     */
    private void startParseService(@Nullable final GpsOffset offset,
            @NonNull final String path) {
        final Activity activity = getHostActivity();
        if (activity == null) { return; }
        // The dialog is keyed by getPageName(), the same id used in the Progress events below, so
        // the two must stay equal.
        UiUtil.showProgressDialog(
                getPageName(),
                this,
                Message2.ofResId(R.string.route_data_import),
                0
        );
        final Intent intent = new Intent(activity, RouteFileParseService.class);
        intent.putExtra("path", path);
        // The service gets the book id of the current list model so that parsed data goes to the
        // book shown here.
        intent.putExtra("book", ((RouteListModel) getControllerModel()).getBookId());
        if (offset != null) {
            intent.putExtra("gps_offset", offset.getCode());
        }
        // The service is asked for route and track data but not point data.
        intent.putExtra("point", false);
        intent.putExtra("route", true);
        intent.putExtra("track", true);
        activity.startService(intent);
    }

    /**
     * Runs on an async event-bus thread, so it only builds a Progress and posts it without
     * touching views directly. It also starts the list reload through loadDataAsync.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "RouteFileParseService")
    private void onParseFileProgress(final ProgressEvent event) {
        final FileTaskState taskState = event.getModel();
        final int totalCount = taskState.getFileCount();
        final Progress progress;
        // On ALL_FINISH, progress is set to total out of total, so the dialog shows completion.
        // For example, 3 files give 3 of 3.
        if (ProgressEvent.EventType.ALL_FINISH == event.getType()) {
            progress = new Progress<>(getPageName(), (long) totalCount, (long) totalCount);
            loadDataAsync("parse finish");
        } else {
            final FileStatus fileStatus = taskState.getCurrentStatus();
            // Intermediate events with no current file status are dropped and no Progress is
            // posted.
            if (fileStatus == null) { return; }
            // Reports the current file's index and name against the total file count.
            progress = new Progress<>(
                    getPageName(),
                    totalCount,
                    fileStatus.fileIndex,
                    fileStatus.getFile().getName()
            );
        }
        // Posted under the SINGLE_PROGRESS tag so the progress dialog, keyed by getPageName, can
        // pick it up.
        EventBus.getDefault().post(progress, "SINGLE_PROGRESS");
    }

    @Override
    @NonNull
    public String getPageName() {
        return "RouteListEditor";
    }
}
