/*
 * Drives the book page that shows every photo of the book in status tabs and handles the actions
 * started from it. loadData reads all photos from the book's photo table, has the model classify
 * them, stores the result of the sorted query as the unused list, then notifies the view. While
 * resumed the page is registered on the default EventBus, where it receives photo click, restore
 * and delete events, map layer clicks and progress from the photo scan service. The toolbar starts
 * either the all-photos map or a directory import run by PhotoFileScanService, whose progress
 * dialog lives in the dialog field.
 */
package com.melvario.yomemory.common.book.ui.photo.album;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.Renderer;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoClickEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoDeleteEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoRestoreEvent;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.service.FileTaskState;
import com.melvario.yomemory.common.service.PhotoFileScanService;
import com.melvario.yomemory.common.service.ProgressEvent;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.cache.FileUtils;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.g.time.IsoTimeFormats;

/**
 * Book page listing all photos of a book, grouped by their status.
 */
public class PhotoAlbumEditorPage extends BookDependentPage {

    /**
     * Progress dialog shown when an import starts; set by the picker result handler and dismissed
     * and cleared by the scan progress handler or by onDestroy.
     */
    private DialogFragment dialog;

    @Override
    @NonNull
    public PhotoAlbumModel createModel(final Uri param) {
        // createModel and createMvcView only forward to public factories, so a subclass can swap
        // the model or view by overriding createAlbumModel or createAlbumView.
        return createAlbumModel(param);
    }

    @Override
    public PhotoAlbumView createMvcView() {
        return createAlbumView();
    }

    @NonNull
    public PhotoAlbumModel createAlbumModel(final Uri param) {
        return new PhotoAlbumModel(param);
    }

    public PhotoAlbumView createAlbumView() {
        return new PhotoAlbumView(this);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoAlbumEditor";
    }

    @Override
    protected void loadData() {
        // The cast relies on the model built by createModel, since classifyPhotos and
        // setUnusedPhotos live on PhotoAlbumBase.
        final PhotoAlbumBase model = (PhotoAlbumBase) getModel();
        try {
            final PhotoTableManager table = getBook().getBookConfig().getTable(
                    PhotoTableManager.class);
            // Long.MIN_VALUE to Long.MAX_VALUE spans every possible time, so the whole table is
            // read; the same range is queried again through the sorted query for the unused tab.
            model.classifyPhotos(table.queryByTimeRange(Long.MIN_VALUE, Long.MAX_VALUE));
            model.setUnusedPhotos(
                    table.queryByTimeRangeSorted(Long.MIN_VALUE, Long.MAX_VALUE));
            model.setStatus(Model.LoadState.NORMAL);
        } catch (final BookException e) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Clearing first keeps repeated calls from stacking menu items from earlier inflations.
        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.photo_all);
        // no menu without an accessible book
        try {
            // getBook is called only for its exception; on failure the title stays set, the menu
            // stays empty, and the toolbar is still reported as handled.
            getBook();
        } catch (final Exception e) {
            return true;
        }
        toolbar.inflateMenu(R.menu.map_res_import_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // menu_map shows every photo on the map and menu_import opens the directory
                // picker; any other id returns false so the click is reported as not consumed.
                switch (menuItem.getItemId()) {
                    case R.id.menu_map:
                        scheduleEvent();
                        return true;
                    case R.id.menu_import:
                        releaseView();
                        return true;
                    default:
                        return false;
                }
            }
        });
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering makes the @Subscriber methods below receive events; onDestroy unregisters
        // the page.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dismissing here keeps a pending import dialog from outliving the page.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Opens the map_track screen through ACTION_VIEW with the book id and "*" for both photo and
     * time; reached from the map menu item through scheduleEvent.
     */
    void openMapTrack() {
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("map_track")
                .addParam("book", String.valueOf(((PhotoAlbumModel) getModel()).getBookId()))
                .addParam("photo", "*")
                .addParam("time", "*")
                .toUri();
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);
    }

    void releaseView() {
        // Asks the file picker for one or more directories; the chosen value comes back to the
        // async handler registered under the DIR_PICK_REQ key.
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("file_pick")
                .addParam("accept_mode", FilePickModel.AcceptMode.DIRECTORY.name())
                .addParam("selection", PickModel.SelectionMode.MULTI.name())
                .addParam("title", getString(R.string.photo_import_pick_dir_title))
                .toUri();
        final Intent i = new Intent(Intent.ACTION_PICK);
        i.setData(uri);
        startActivityForResult(i,
                createRequestCode("PhotoAlbumEditor.DIR_PICK_REQ",
                        new ActivityResultHandler.AsyncResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull final String value) {
                                final Activity activity;
                                final Intent intent;
                                // An empty value starts no import and shows no dialog.
                                if (ObjectUtils.isEmpty(value)) {
                                    return;
                                }
                                activity = getHostActivity();
                                // The page may be detached by the time the async result arrives,
                                // and without an activity the service cannot be started.
                                if (activity == null) {
                                    return;
                                }
                                // Kept in the field so onParseFileProgress and onDestroy can
                                // dismiss it later.
                                dialog = UiUtil.showProgressDialog("PhotoAlbumEditor",
                                        PhotoAlbumEditorPage.this, Message2.ofResId(
                                                R.string.photo_import), 0);
                                // The service gets the picked path and the book id as extras; its
                                // progress comes back through onParseFileProgress.
                                intent = new Intent(activity, PhotoFileScanService.class);
                                intent.putExtra("path", value);
                                intent.putExtra("book",
                                        ((PhotoAlbumModel) getModel()).getBookId());
                                activity.startService(intent);
                            }
                        }));
    }

    /**
     * Receives scan progress posted under the PhotoFileScanService tag on a background thread and
     * reposts it as a Progress under SINGLE_PROGRESS. On ALL_FINISH current and total are both the
     * file count, for example 12 of 12, and notifyChange tells the view; otherwise the current
     * fileIndex and file name are reported, such as 3 of 12 with "IMG_3.jpg".
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "PhotoFileScanService")
    @SuppressWarnings("unused")
    private void onParseFileProgress(@NonNull final ProgressEvent event) {
        final FileTaskState state = event.getModel();
        final Progress<String> progress;
        final int count = state.getFileCount();
        if (ProgressEvent.EventType.ALL_FINISH == event.getType()) {
            progress = new Progress<>("PhotoAlbumEditor", count, count);
            notifyChange("parse finish");
        } else {
            final File file = state.getCurrentStatus().getFile();
            progress = new Progress<>("PhotoAlbumEditor", count,
                    state.getCurrentStatus().fileIndex, file.getName());
        }
        EventBus.getDefault().post(progress, "SINGLE_PROGRESS");
        // Any event, finished or not, dismisses and clears the progress dialog if one is showing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * All photos show on the map.
     */
    void scheduleEvent() {
        // The snackbar message is shown first, then the map screen is opened.
        UiUtil.showSnackBar(this, Message2.ofResId(R.string.photo_map_all), null, null);
        openMapTrack();
    }

    /**
     * Opens the editor of a clicked photo.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    private void onClickPhoto(@NonNull final PhotoClickEvent event) {
        // The photo editor URI takes both the book id and the photo id straight from the clicked
        // item.
        final PhotoBookItem photo = event.getOwner();
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("photo_edit")
                .addParam("book", photo.getBookId())
                .addParam("photo", photo.getId())
                .toUri();
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Restore a photo from gallery to book.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    private void onRestorePhoto(@NonNull final PhotoRestoreEvent event) {
        final PhotoBookItem item = event.getOwner();
        final ProviderLocation loc = item.getSource();
        final long time = loc.getTime();
        // A photo without a time (0 or below) cannot be matched to a page by time, so it is
        // refused with a toast before any dialog opens.
        if (time <= 0) {
            UiUtil.showToast(R.string.photo_restore_NoTime);
            return;
        }
        // Keeps only the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; with no
        // '/' lastIndexOf returns -1, so the whole path is kept.
        final String file =
                item.getSourceFile().substring(item.getSourceFile().lastIndexOf('/') + 1);
        final String strDate =
                IsoTimeFormats.formatByFlags(time, true, false);
        // The restore runs only after the user confirms; the callback is registered under the
        // RESTORE_PHOTO_REQ key.
        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.photo_restore_confirm_title),
                Message2.ofResIdWithArgs(R.string.photo_restore_confirm_msg, file, strDate),
                createRequestCode("PhotoAlbumEditor.RESTORE_PHOTO_REQ",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                    @Nullable final Intent data) {
                                if (Activity.RESULT_OK != resultCode) {
                                    return;
                                }
                                confirmRestore();
                            }

                            private void confirmRestore() {
                                // The time is read again because this callback runs later than the
                                // first check; a missing time now ends the restore silently.
                                final ProviderLocation loc = item.getSource();
                                final long time = loc.getTime();
                                if (time <= 0) {
                                    return;
                                }
                                final BookAccessor bookAccessor;
                                final BookContext context;
                                final EncryptedBook book;
                                // The config serves the page lookup and the relation table, the
                                // encrypted book the document path; a BookException from any of
                                // the three calls ends the restore with a database error toast.
                                try {
                                    bookAccessor = getBook();
                                    context = bookAccessor.getBookConfig();
                                    book = bookAccessor.getBook();
                                } catch (final BookException e) {
                                    UiUtil.showToast(R.string.common_database_error);
                                    return;
                                }
                                // The range from time to time picks the pages covering the photo's
                                // moment; only the first match is used.
                                final List<BookPage> pages = context.getPageBook()
                                        .findPagesInRange(bookAccessor, loc.getTime(), loc.getTime());
                                // With no page found nothing is linked or rendered, and control
                                // goes straight to the success toast.
                                if (!pages.isEmpty()) {
                                    final BookPage page = pages.get(0);
                                    DocumentBook document = bookAccessor.getPageStore()
                                            .findPageFor((MutableObject.MutableObjectHolder) page);
                                    // Uses the document stored for the page, or creates one for
                                    // the page when none exists; a null from both ends the restore
                                    // with an error toast.
                                    if (document == null) {
                                        document = BookDocumentUtil.createYmdFor(context, page);
                                    }
                                    if (document == null) {
                                        UiUtil.showToast(R.string.common_database_error);
                                        return;
                                    }
                                    // Links the document to the photo in the relation table before
                                    // any file is touched.
                                    context.getTable(ObjectRelationTableManager.class)
                                            .addRelation(document.getPlug(), item.getPlug(), null);
                                    String path = document.getSourceFile();
                                    // Only a document whose source file path is set and exists on
                                    // disk is rendered into and cleared.
                                    if (!ObjectUtils.isEmpty(path) &&
                                            new File(path).exists()) {
                                        // The PHOTO renderer renders the photo into a buffer that
                                        // already holds the file's current text, and the result is
                                        // written back with WriteMode.BACKUP; with no renderer the
                                        // text is left as is.
                                        final Renderer renderer = bookAccessor
                                                .getStore().getOwner().getPrinter()
                                                .findRenderer(ObjectType.PHOTO);
                                        if (renderer != null) {
                                            final StringBuilder buf = new StringBuilder();
                                            buf.append(FileUtils.TextFile.readText(path));
                                            renderer.render(getContext(), item, buf);
                                            FileUtils.TextFile.writeText(path, buf.toString(),
                                                    FileUtils.WriteMode.BACKUP);
                                        }
                                        // The file at the built document path is deleted after the
                                        // rewrite; a failed delete shows a database error toast,
                                        // but the success toast below still follows.
                                        final File ydmFile = new File(
                                                BookDocumentUtil.buildDocumentPath(book,
                                                        document));
                                        if (ydmFile.exists() && !ydmFile.delete()) {
                                            UiUtil.showToast(R.string.common_database_error);
                                        }
                                    }
                                }
                                UiUtil.showToast(R.string.photo_restore_success);
                            }
                        }));
    }

    /**
     * Delete a photo in gallery.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    private void onDeletePhoto(@NonNull final PhotoDeleteEvent event) {
        final PhotoBookItem item = event.getOwner();
        // Trims the source path to its file name the same way as in onRestorePhoto, for the
        // confirmation message.
        final String file = item.getSourceFile()
                .substring(item.getSourceFile().lastIndexOf('/') + 1);
        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.photo_delete_confirm_title),
                Message2.ofResIdWithArgs(R.string.photo_delete_confirm_msg, file),
                createRequestCode("PhotoAlbumEditor.DELETE_PHOTO_REQ",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                    @Nullable
                                    final Intent data) {
                                if (Activity.RESULT_OK != resultCode) {
                                    return;
                                }
                                confirmDelete();
                            }

                            private void confirmDelete() {
                                final PhotoTableManager table;
                                try {
                                    // The table is looked up only once the user has confirmed, so
                                    // a declined dialog never reaches the book.
                                    table = getBook().getBookConfig().getTable(
                                            PhotoTableManager.class);
                                } catch (final BookException e) {
                                    UiUtil.showToast(R.string.common_database_error);
                                    return;
                                }
                                // On success notifyChange tells the view that the photo set
                                // changed; when delete returns false only the failure toast is
                                // shown.
                                if (table.delete(item)) {
                                    notifyChange("doDeletePhoto()");
                                    UiUtil.showToast(R.string.photo_delete_success);
                                } else {
                                    UiUtil.showToast(R.string.photo_delete_failed);
                                }
                            }
                        }));
    }

    @Subscriber(mode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    private void onMapLayerItemClicked(@NonNull final TrackLayerItem item) {
        // Map layer clicks are handed to LayerActionHelper with this page and false as its last
        // argument.
        LayerActionHelper.getInstance().handleTrackLayerClick(this, item, false);
    }
}
