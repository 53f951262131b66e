package com.melvario.yomemory.common.book.ui.track;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.gps.GpsListEditorPage;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.service.FileStatus;
import com.melvario.yomemory.common.service.FileTaskState;
import com.melvario.yomemory.common.service.ProgressEvent;
import com.melvario.yomemory.common.service.TrackFileParseService;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.location.GpsOffset;
import org.melvario.location.ProviderLocation;
import org.melvario.model.Message2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.g.export.GpxExporter;
import org.melvario.g.time.IsoTimeFormats;

/**
 * track list edit page
 */
public class TrackListEditorPage extends GpsListEditorPage {

    @NonNull
    @Override
    public String getPageName() {
        return "TrackListEditor";
    }

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        // Returns the TrackUriInfo that the getBookId casts in this class depend on; an override
        // of createModelFromUri must keep returning that type.
        return createModelFromUri(uri);
    }

    @NonNull
    public TrackUriInfo createModelFromUri(final Uri uri) {
        return new TrackUriInfo(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    public TrackListEditPresenter createPresenter() {
        return new TrackListEditPresenter(this);
    }

    @Override
    protected GpsDataAccess getPointSource() {
        // Point data and object rows come from two tables registered in the same book
        // configuration, each looked up on every call.
        return getGpsStore();

    }

    @Override
    protected TrackTableManager getObjStore() {
        // TrackObjTableManager is returned where a TrackTableManager is declared, so it is a
        // subtype of it.
        return getTrackObjTable();
    }

    @Override
    protected Message2 getTitle() {
        return Message2.ofResId(R.string.track_list_all);
    }

    protected TrackObjTableManager getTrackObjTable() {
        return getBook().getBookConfig().getTable(TrackObjTableManager.class);
    }

    protected TrackDataTableManager getGpsStore() {
        return getBook().getBookConfig().getTable(TrackDataTableManager.class);
    }

    @Override
    protected void openMapTrack() {
        //start track page
        Uri chosen = new UrlBuilder("yomemory", "ui")
                .setPath("map_track")
                .addParam("book", String.valueOf(((TrackUriInfo) getControllerModel()).getBookId()))
                .addParam("track", "*")
                .addParam("time", "*")
                .toUri();
        // this page hands on its book: book=1 is the current book
        FragmentFactory.handleUriDefault(this, getHostActivity(), chosen);
    }

    @Override
    protected void onAdd() {
        // The picked value reaches onValueSelected as a string and is parsed to a long with
        // ObjectUtils.toLong, passing 0 as the fallback argument.
        UiUtil.showDatePickDialog(this, "选择日期", 0,
                createRequestCode(addRequest, new ActivityResultHandler.AsyncResultHandler() {
                    @Override
                    protected void onValueSelected(@NonNull final String xValue) {
                        applyDate(ObjectUtils.toLong(xValue, 0));
                    }

                    // Builds a route for the picked day from the tracks of the days either side of
                    // it and from the photos taken on that day, then stores it; the route's begin
                    // and end points are chosen separately.
                    private void applyDate(final long time) {
                        // With time T the neighbours are looked up at T minus and plus 86,400,000
                        // ms, and T+86,399,999 (tomorrow - 1) serves as the last instant of the
                        // day.
                        final long yesterday = time - DateUtils.DAY_IN_MILLIS;
                        final long tomorrow = time + DateUtils.DAY_IN_MILLIS;
                        final TrackObjTableManager trackTable = getBook().getBookConfig().getTable(
                                TrackObjTableManager.class);
                        GpsItem item = trackTable.findByDay(time);
                        // Only one track per day: when one exists the user gets a toast with the
                        // formatted date and nothing is stored.
                        if (item != null) {
                            UiUtil.showToast("指定日期的轨迹已经存在：" +
                                    IsoTimeFormats.formatByFlags(time, true, false));
                            return;
                        }
                        GpsItem yesterdayItem = trackTable.findByDay(yesterday);
                        GpsItem tomorrowItem = trackTable.findByDay(tomorrow);
                        final List<PhotoBookItem> photos = new TagDetailLoader().findPhotosOnDay(
                                getBook(),
                                time);

                        ProviderLocation begin = null;
                        ProviderLocation end;
                        // Begin priority: yesterday's end position moved to time T; else the first
                        // photo's location unless it is ProviderLocation.NULL; else tomorrow's
                        // begin position at T; else a zero location at T.
                        if (yesterdayItem != null) {
                            final ProviderLocation lastLocation = yesterdayItem
                                    .getEndLocation();
                            // The earlier branches take precedence, so a begin taken from
                            // yesterday's track never consults the photos.
                            begin = lastLocation.withTime(time);
                        } else if (!photos.isEmpty()) {
                            // A photo-derived begin keeps the photo's own timestamp rather than T,
                            // which changes the begin hour shown in the track name.
                            begin = photos.get(0).getSource();
                            if(ProviderLocation.NULL == begin){
                                begin = null;
                            }
                        }
                        if (begin == null) {
                            if (tomorrowItem != null) {
                                begin = tomorrowItem.getBeginLocation().withTime(time);
                            } else {
                                begin = new ProviderLocation(time, 0, 0, 0);
                            }
                        }

                        // End mirrors the begin choice in the opposite direction: tomorrow's begin
                        // at T+86,399,999; else the last photo's location unless NULL; else
                        // yesterday's end at that instant; else a zero location there.
                        if (tomorrowItem != null) {
                            final ProviderLocation nextLocation = tomorrowItem
                                    .getBeginLocation();
                            end = nextLocation.withTime(tomorrow - 1);
                        } else if (!photos.isEmpty()) {
                            end = photos.get(photos.size() - 1).getSource();
                            if(ProviderLocation.NULL == end){
                                end = null;
                            }
                        } else {
                            end = null;
                        }
                        if (end == null) {
                            if (yesterdayItem != null) {
                                end = yesterdayItem.getEndLocation().withTime(tomorrow - 1);
                            } else {
                                end = new ProviderLocation(tomorrow - 1, 0, 0, 0);
                            }
                        }
                        // The name combines the formatted day with the hours of the chosen begin
                        // and end, and it is passed as both name and description of the new route.
                        final String trackName = getString(R.string.track_info_name_datetime_format,
                                IsoTimeFormats.formatByFlags(time, true, false),
                                IsoTimeFormats.formatHour(begin.getTime()),
                                IsoTimeFormats.formatHour(end.getTime()));
                        final GpsItem.NewRoute newItem = new GpsItem.NewRoute(trackName, trackName,
                                begin, end);
                        // Only stores the route; no reload is triggered here.
                        trackTable.accept(newItem);
                    }
                }));
    }

    protected void postModelChange(@NonNull final GpsItem.NewRoute route) {
        // Targets the route editor with the current book id and the selected route's object id.
        final Uri chosen = new UrlBuilder("yomemory", "ui")
                .setPath("map_track_edit")
                .addParam("book", String.valueOf(((TrackUriInfo) getControllerModel()).getBookId()))
                .addParam("id", route.getObject().getId())
                .toUri();
        FragmentFactory.handleUri(this, getHostActivity(), chosen, false,
                createRequestCode("TrackListEditor.EDIT_TRACK", new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(final int resultCode, @Nullable final Intent data) {
                        // Cancelled or failed edits leave the list as it is; only RESULT_OK
                        // reloads it.
                        if (Activity.RESULT_OK != resultCode) {
                            return;
                        }
                        loadDataAsync("after track edited");
                    }
                }));
    }

    @Override
    protected void onExport(@NonNull final GpsItem item) {
        // Casts to NewRoute, so items of any other GpsItem type throw ClassCastException here, as
        // they do in onSelect.
        showTrackOnMap((GpsItem.NewRoute) item);
    }

    @Override
    protected void onRemove(@NonNull final GpsItem item) {
        // The list reloads only when removeTrack reports success.
        if (removeTrack(item)) {
            loadDataAsync("removeInfo");
        }
    }

    @Override
    protected void onSelect(@NonNull final GpsItem item) {
        postModelChange((GpsItem.NewRoute) item);
    }

    protected void showTrackOnMap(@NonNull final GpsItem.NewRoute route) {
        // Uses the same track parameter name that TrackQuery.PARAM_TRACK reads.
        final UrlBuilder requestUri = new UrlBuilder("yomemory", "ui")
                .setPath("map_track")
                .addParam("book", String.valueOf(((TrackUriInfo) getControllerModel()).getBookId()))
                .addParam("track", route.getObject().getId());
        List<PhotoBookItem> photos;
        try {
            // Photos are matched by the route's begin-to-end time range; a BookException is
            // swallowed and the map opens with no photo parameter.
            photos = getBook().getBookConfig().getTable(PhotoTableManager.class).queryByTimeRange(
                    route.getBeginLocation().getTime(),
                    route.getEndLocation().getTime());
        } catch (BookException ignored) {
            photos = new ArrayList<>();
        }
        if (photos.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (PhotoBookItem photo : photos) {
                sb.append(photo.getObject().getId());
                sb.append(',');
            }
            // Drops the trailing comma, e.g. ids 4 and 7 give "4,7," and then "4,7", matching the
            // comma split TrackQuery applies to the photo parameter; the size check keeps this
            // from running on an empty builder.
            final String photoIds = sb.substring(0, sb.length() - 1);
            requestUri.addParam(
                    "book",
                    ((TrackUriInfo) getControllerModel()).getBookId());
            requestUri.addParam(
                    "photo",
                    photoIds);
        }
        FragmentFactory.handleUriDefault(this, getHostActivity(), requestUri.toUri());
    }

    @Override
    protected void onImport() {
        final Bundle args = new Bundle();
        // The picker page gets the book id as a long argument under the same key the URIs in this
        // class use.
        args.putLong("book", ((TrackUriInfo) getControllerModel()).getBookId());
        FragmentFactory.startPageWithAction(this,
                "track_import", args,
                Intent.ACTION_PICK,
                createRequestCode(importRequest, new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(final int resultCode, @Nullable final Intent data) {
                        // A missing result Intent, a non-OK code or an empty path cancels the
                        // import silently.
                        if (Activity.RESULT_OK != resultCode || data == null) {
                            return;
                        }
                        final String filePath = data.getStringExtra("path");
                        if (ObjectUtils.isEmpty(filePath)) {
                            return;
                        }
                        // The timezone_offset extra defaults to 0 when absent, which importTrack
                        // treats as no offset.
                        importTrack(filePath,
                                GpsOffset.forName(data.getStringExtra("gps_offset")),
                                data.getIntExtra("timezone_offset", 0));
                    }

                    private void importTrack(final String filePath,
                                             @Nullable final GpsOffset gpsOffset,
                                             final int timetzone) {
                        // Without a host activity the service cannot be started, so the import is
                        // dropped before any progress dialog appears.
                        final Activity activity = getHostActivity();
                        if (activity == null) {
                            return;
                        }
                        UiUtil.showProgressDialog("TrackListEditor", TrackListEditorPage.this,
                                Message2.ofResId(R.string.track_list_edit_import), 0);
                        final Intent intent = new Intent(activity, TrackFileParseService.class);
                        intent.putExtra("path", filePath);
                        intent.putExtra("book",
                                ((TrackUriInfo) getControllerModel()).getBookId());
                        // Optional settings travel only when set: the GPS offset by its code, and
                        // the timezone offset as a string and only when it is nonzero.
                        if (gpsOffset != null) {
                            intent.putExtra("gps_offset", gpsOffset.getCode());
                        }
                        if (timetzone != 0) {
                            intent.putExtra("timezone", String.valueOf(timetzone));
                        }
                        // Parsing runs in the started service; completion is seen only through the
                        // progress events handled by onParseFileProgress.
                        activity.startService(intent);
                    }
                })
        );
    }

    @Override
    protected void writeItem(@NonNull final GpxExporter exporter,
                                  @NonNull final GpsItem item, @NonNull final TrackData gpsData) {
        drawRouteLayer(exporter, (GpsItem.NewRoute) item, gpsData);
    }

    protected void drawRouteLayer(@NonNull final GpxExporter exporter,
                                  @NonNull final GpsItem.NewRoute route,
                                  @NonNull final TrackData gpsData) {
        // Writes one GPX track named after the route, with one point for each of the
        // gpsData.length samples, in index order.
        final GpxExporter.PathWriter.TrackWriter writer = exporter
                .beginTrack(route.getName(), route.getDesc());
        for (int i = 0; i < gpsData.length; i++) {
            writer.writePoint(
                    gpsData.getTime(i),
                    gpsData.getLatitude(i),
                    gpsData.getLongitude(i),
                    gpsData.getAltitude(i));
        }
    }

    /**
     * Runs on a background thread for events tagged TrackFileParseService and translates each into
     * a progress event on the SINGLE_PROGRESS tag.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "TrackFileParseService")
    private void onParseFileProgress(@NonNull ProgressEvent event) {
        final FileTaskState taskState = event.getModel();
        final int totalFile = taskState.getFileCount();
        Progress progress;
        // On ALL_FINISH progress is reported as totalFile of totalFile, e.g. 3 of 3, and the list
        // is reloaded so imported tracks appear.
        if (ProgressEvent.EventType.ALL_FINISH == event.getType()) {
            progress = new Progress<>("TrackListEditor", (long) totalFile, (long) totalFile);
            loadDataAsync("parse finish");
        } else {//progress of processing file
            final FileStatus status = taskState.getCurrentStatus();
            // A per-file event with no current status is dropped without posting any progress.
            if (status == null) {
                return;
            }
            final String filename = status.getFile().getName();
            // Mid-run progress reports the current file's index and name against the total file
            // count.
            progress = new Progress<>("TrackListEditor", totalFile, status.fileIndex, filename);
        }
        EventBus.getDefault().post(progress, "SINGLE_PROGRESS");
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onMapLayerItemClicked(@NonNull TrackLayerItem layerItem) {
        // Main-thread handler that forwards a clicked map track layer to the shared helper, with
        // false as the final argument.
        LayerActionHelper.getInstance().handleTrackLayerClick(this, layerItem, false);
    }

    protected void handleTrackAction(@NonNull final GpsItem.NewRoute route) {
        //nothing to do for tracks, subclasses may override
    }
}
