/*
 * Base page that lists the GPS items of the current book and drives adding, importing, exporting,
 * removing and map viewing for them. Subclasses supply the store, point source, title and per-item
 * actions. loadData fills the model with every row of the subclass's track store. removeTrack
 * deletes one item and its recorded points inside a single book transaction. Export asks for a
 * directory, then writes each listed item to its own GPX file there and reports progress through
 * sticky EventBus posts.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.LocationTable;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.ndk.Cutil;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.cache.FileIntents;
import org.melvario.cache.FileUtils;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.WhereClause;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.g.export.GpxExporter;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeUtil;

/**
 * GPS信息列表编辑页面基类
 */
public abstract class GpsListEditorPage
        <T extends GpsItem, M extends GpsInfoListModel<T>, V extends FragmentView<M>>
        extends BookDependentPage<M, V> implements Marker2 {
    /**
     * Per-page request keys, so results from the file picker and other started pages reach the
     * matching handler.
     */
    protected final String importRequest = getPageName() + ".IMPORT_REQ";
    protected final String exportRequest = getPageName() + ".EXPORT_REQ";
    protected final String addRequest = getPageName() + ".ADD_REQ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus does not keep delivering to a
        // destroyed page.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.getMenu().clear();
        toolbar.setTitle(getTitle().resolve(getContext()));
        // When the book cannot be obtained, the menu stays empty apart from the title, so no
        // action can run against a missing book.
        try {
            getBook();
        } catch (Exception e) {
            return true;
        }
        toolbar.inflateMenu(R.menu.gpx_list_edit);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_add:
                        onAdd();
                        return true;
                    case R.id.menu_import:
                        onImport();
                        return true;
                    case R.id.menu_export:
                        pickExportDir();
                        return true;
                    case R.id.menu_map:
                        openMapTrack();
                        return true;
                }
                return false;
            }
        });
        return true;
    }

    @Override
    protected void loadData() {
        M model = getControllerModel();
        try {
            // A null clause lists every row of the store, not a filtered subset.
            final List<T> list = getObjStore().listWhere((WhereClause) null);
            model.setInfoList(list);
            model.setStatus(Model.LoadState.NORMAL);
        } catch (BookException e) {
            // On a book error the previous list is kept and only the status changes, so the view
            // can show the local load failure.
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    protected abstract void onAdd();

    /**
     * Deletes the track row first, then every location row whose time lies within the track's
     * begin and end times, both ends included; a track from 1000 to 5000 removes points stamped
     * 1000, 3000 and 5000. Returns true only when both steps succeed; any exception is logged and
     * yields false.
     */
    protected boolean removeTrack(@NonNull T obj) {
        final TrackTableManager store = getObjStore();
        final GpsDataAccess access = getPointSource();
        final BookContext context = getBook().getBookConfig();
        boolean success;
        context.startTransaction();
        try {
            success = store.deleteObjectById(obj.getPlug().getId());
            if (success) {
                // A count of zero still counts as success, so a track with no stored points in its
                // range can be removed.
                success = new TableManager.Deleter().delete(context, access.table,
                        new Condition(LocationTable.LOC_TIME, Operator.LARGER_OR_EQUAL,
                                obj.getBeginLocation().getTime()),
                        new Condition(LocationTable.LOC_TIME, Operator.SMALLER_OR_EQUAL,
                                obj.getEndLocation().getTime())) >= 0;
            }
            // Only a fully successful removal is marked; endTransaction in the finally block runs
            // on every path, including the return from the catch.
            if (success) {
                context.markTransactionSuccessful();
            }
        } catch (Exception e) {
            LogUtil.error(getPageName(), "remove gps failed: type=" + obj.getObject().getType() + ", name=" + obj.getName(), e);
            return false;
        } finally {
            context.endTransaction();
        }
        return success;
    }

    protected abstract void onImport();

    /**
     * Asks the file picker for one directory; a non-empty pick starts the export into it.
     */
    private void pickExportDir() {
        Uri pickUri = new UrlBuilder("yomemory", "ui")
                .setPath("file_pick")
                .addParam("accept_mode", FilePickModel.AcceptMode.DIRECTORY.name())
                .addParam("selection", PickModel.SelectionMode.SINGLE.name())
                .addParam("title", getString(R.string.geo_export_pick_dir_title))
                .toUri();
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setData(pickUri);
        startActivityForResult(pickIntent, createRequestCode(exportRequest, new ActivityResultHandler.AsyncResultHandler() {
            @Override
            protected void onValueSelected(@NonNull String value) {
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
                exportTracks(value);
            }
        }));
    }

    /**
     * Exports item by item in model list order. Each step posts a sticky Progress under the
     * "SINGLE_PROGRESS" tag, builds a file name, loads the item's points between its begin and end
     * times and passes them to writeItem. If the exporter fails to open a file, the dialog is
     * dismissed and the remaining items are skipped, with no success message.
     */
    private void exportTracks(@NonNull final String dirPath) {
        final String title = getPageName();
        DialogFragment progress = UiUtil.showProgressDialog(title, this, Message2.ofResId(R.string.geo_export_title), 0);
        final M model = getControllerModel();
        final GpxExporter exporter = new GpxExporter();
        final List<T> list = model.getInfoList();
        final GpsDataAccess access = getPointSource();
        for (int i = 0, size = list.size(); i < size; ++i) {
            T item = list.get(i);
            EventBus.getDefault().postSticky(
                    new Progress<>(title, size, i, item.getName()),
                    "SINGLE_PROGRESS");
            // Removes every character that is not a hyphen, a word character or in the range
            // U+0080 to U+FFFF; for example "Day 1: Hike" becomes "Day1Hike", while CJK names stay
            // intact.
            String name = item.getName().replaceAll("[^\\-\\w\\u0080-\\uffff]", "");
            if (ObjectUtils.isEmpty(name)) {
                // A name that sanitizes to nothing, such as "!!!", falls back to the current time
                // formatted by IsoTimeFormats.
                name = IsoTimeFormats.formatByFlags(TimeUtil.now(), true, true);
            }
            String filePath = dirPath + File.separator + name;
            String gpxPath = filePath + ".gpx";
            File gpxFile = new File(gpxPath);
            // An existing empty regular file is reused as is; only a directory or a non-empty file
            // forces a different path.
            if (gpxFile.exists()) {
                if (gpxFile.isDirectory()) {
                    // filename is used by directory, so we have to remove it before exporting
                    FileUtils.deleteSafely(gpxFile);
                } else if (gpxFile.length() > 0) {
                    // find a name that is not exist
                    gpxPath = null;
                    // Tries name_0.gpx, name_1.gpx and so on and takes the first that does not
                    // exist; if track.gpx and track_0.gpx exist, track_1.gpx is used.
                    for (int nameIndex = 0; nameIndex < Integer.MAX_VALUE; ++nameIndex) {
                        String candidatePath = filePath + "_" + nameIndex + ".gpx";
                        if (!new File(candidatePath).exists()) {
                            gpxPath = candidatePath;
                            break;
                        }
                    }
                    // Reached only if every numbered candidate existed; a nanosecond timestamp
                    // then makes the name.
                    if (gpxPath == null) {
                        gpxPath = filePath + "_" + System.nanoTime() + ".gpx";
                    }
                }
            }
            FileUtils.ensureFile(gpxPath, true);
            TrackData trackData = access.buildTrack(false, 0.0f, item.getBeginLocation().getTime(), item.getEndLocation().getTime());
            // A non-null result from open is treated as failure and ends the whole export.
            if (exporter.open(gpxPath, Cutil.getInstance().getAppName()) != null) {
                progress.dismiss();
                return;
            }
            writeItem(exporter, item, trackData);
            exporter.close();
        }
        progress.dismiss();
        // The snackbar action opens the chosen directory, not a single exported file.
        UiUtil.showSnackBar(this, Message2.ofResId(R.string.geo_export_success),
                Message2.ofResId(R.string.menu_view),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(FileIntents.viewFile(dirPath));
                    }
                });
    }

    protected abstract void writeItem(@NonNull GpxExporter exporter,
                                      @NonNull T item, @NonNull TrackData trackData);

    protected abstract void onExport(@NonNull T item);

    protected abstract void onSelect(@NonNull T item);

    protected abstract void openMapTrack();

    @NonNull
    protected abstract Message2 getTitle();

    @NonNull
    protected abstract TrackTableManager getObjStore();

    protected abstract void onRemove(@NonNull T obj);

    @NonNull
    protected abstract GpsDataAccess getPointSource();
}
