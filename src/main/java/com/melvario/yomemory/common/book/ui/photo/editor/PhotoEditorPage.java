/*
 * Hosts the tabbed photo editor and saves the edits made in its tabs. EventHandler's subscribers
 * receive date, time, position and description events, apply each one to the shared photo and set
 * a change tag on the model. Date and time edits show a Done menu, while position and description
 * edits save at once. A save writes any changed GPS date, time and position into the image file's
 * EXIF data. It then updates the photo table inside one transaction, posts follow-up events and
 * clears the change tags. Once data loads, a TagRefHandler is created for the photo, and request
 * results go to it.
 */
package com.melvario.yomemory.common.book.ui.photo.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.photo.PhotoPage;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoIndexEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoLocationEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoNameEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoPathEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoStampEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoTimeEvent;
import com.melvario.yomemory.common.book.ui.position.LocationItem;
import com.melvario.yomemory.common.book.ui.tag.TagRefHandler;
import com.melvario.yomemory.common.book.ui.tag.action.ObjectTagAction;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.io.IOException;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.cache.ExifAccessor;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.Message2;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.ui.UiUtil;

/**
 * Photo info
 */
public class PhotoEditorPage extends PhotoPage implements Marker2 {

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoEditor";
    }

    /**
     * This one listener instance is reused each time the Done menu is inflated.
     */
    private final MenuClickListener menuListener = new MenuClickListener();
    /**
     * Registered on the default EventBus in onCreate and unregistered in onDestroy, so its
     * subscribers receive events only between those two calls.
     */
    private PhotoEditorPage.EventHandler eventHandler = new PhotoEditorPage.EventHandler();
    /**
     * Stays null until loadData finds a loaded model, and every use checks for null first.
     */
    private TagRefHandler<PhotoEditorPage, PhotoBookItem> objTagHandler;

    @Override
    public PhotoEditorTabPage createMvcView() {
        return createView();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // The title is set here only while the model is not loaded. After a model event,
        // PhotoEditorTabPage replaces it with a title built from the file name.
        if (Model.LoadState.NORMAL != ((PhotoModel.PlugPhotoEditorModel) getModel()).getStatus()) {
            toolbar.setTitle(R.string.photo_edit_title);
        }
        // A loadable model gets the Done menu straight away. scheduleEvent refuses to save a model
        // that is not loadable.
        if (((PhotoModel.PlugPhotoEditorModel) getModel()).isLoadable()) {
            showDoneMenu();
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(eventHandler);
        if (objTagHandler != null) {
            EventBus.getDefault().register(objTagHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventHandler);
        if (objTagHandler != null) {
            EventBus.getDefault().unregister(objTagHandler);
        }
    }

    @Override
    public void onRequestResult(@NonNull final Request request, final int resultCode,
                                final Intent data) {
        // Request results go to the tag handler first, and a non-null return means it handled the
        // request. The photo's tag list is then reloaded and posted as an ObjectTagAction. If the
        // reload fails, the error is logged and nothing is posted.
        if (null != objTagHandler //
                && null != objTagHandler.handleResult(request, resultCode, data)) {
            final TaggedData list;
            try {
                list = this.loadPhotoList();
            } catch (final BookException e) {
                LogUtil.error("PhotoEditorPage", "reload obj-tag failed", e);
                return;
            }
            EventBus.getDefault().post(new ObjectTagAction(list));
        }
    }

    @Override
    protected void loadData() {
        // The parent loads first, so the status check below sees the result of that load.
        super.loadData();
        if (Model.LoadState.NORMAL == ((PhotoModel.PlugPhotoEditorModel) getModel()).getStatus()) {
            objTagHandler = new TagRefHandler<>(this, ((PhotoModel.PlugPhotoEditorModel) getModel()).getPhoto());
            EventBus.getDefault().register(objTagHandler);
        }
    }

    public PhotoEditorTabPage createView() {
        return new PhotoEditorTabPage(this);
    }

    @NonNull
    public final PhotoModel.PlugPhotoEditorModel createModel(@NonNull final Uri id) {
        return new PhotoModel.PlugPhotoEditorModel(id);
    }

    /**
     * Saves the edits, sends a change notice, then shows the outcome in a snackbar on the UI
     * thread, and a successful save also removes the Done menu. Callers run it from the menu's
     * worker thread or from async subscribers, so only the UI work is posted back. If the host
     * activity is gone, the result is not shown.
     */
    private void releaseView() {
        final boolean saved = scheduleEvent();
        notifyChange("savePhotoAndHint");
        final Activity activity = getHostActivity();
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (saved) {
                    UiUtil.showSnackBar(PhotoEditorPage.this, Message2.ofResId(R.string.photo_edit_save_success), null,
                            null);
                    hideDoneMenu();
                } else {
                    UiUtil.showSnackBar(PhotoEditorPage.this, Message2.ofResId(R.string.photo_edit_save_failed), null,
                            null);
                }
            }
        });
    }

    /**
     * Returns true only when every step succeeds: the model is loadable, the photo file exists,
     * any needed EXIF write works, and the table updates complete before the transaction is marked
     * successful. Every early return of false leaves the change tags set, so the next save tries
     * the same fields again.
     */
    private boolean scheduleEvent() {
        final PhotoModel model2 = (PhotoModel) getModel();
        if (!model2.isLoadable()) {
            return false;
        }
        final Book book = getBook().getBook();
        final PhotoBookItem photo = model2.getPhoto();
        final ProviderLocation loc = photo.getSource();
        // The date and the time edits both write this single timestamp, so a change to either one
        // stores the same value.
        final long time = photo.getSource().getTime();
        boolean updateFile = false;
        try {
            final String photoPath = BookFileUtil.getItemFilePath(book, photo);
            final File photoFile = new File(photoPath);
            // If the file is missing, nothing is saved, not even a description-only change.
            if (!photoFile.exists()) {
                return false;
            }
            final ExifAccessor accessor = ExifAccessor.open(photoPath);
            // DATE_CHANGED_TAG is set by onDateEdit, TIME_CHANGED_TAG by onTimeEdit,
            // POSITION_CHANGED_TAG by onPositionEdit and DESC_CHANGED_TAG by onDescEdit.
            if (model2.isChanged(PhotoModel.DATE_CHANGED_TAG)) {
                accessor.setGpsDate(time);
                updateFile = true;
            }
            if (model2.isChanged(PhotoModel.TIME_CHANGED_TAG)) {
                accessor.setGpsTime(time);
                updateFile = true;
            }
            if (model2.isChanged(PhotoModel.POSITION_CHANGED_TAG)) {
                accessor.setLocation(loc.getLatitude(), loc.getLongitude());
                accessor.setAltitude(loc.getAltitude());
                updateFile = true;
            }
            // The file is rewritten only when the date, time or position changed. A
            // description-only edit skips the EXIF save.
            if (updateFile) {
                accessor.save();
            }
        } catch (final IOException ignored) {
            return false;
        }
        final BookContext db = getBook().getBookConfig();
        // Both table updates share one transaction. Returning false inside the try skips
        // markTransactionSuccessful, and the finally block still ends the transaction.
        db.startTransaction();
        try {
            final PhotoTableManager photoTable = db.getTable(PhotoTableManager.class);
            // The location row is updated only when the file was rewritten, which means the date,
            // time or position changed.
            if (updateFile && !photoTable.updateLocation(photo)) {
                return false;
            }
            if (model2.isChanged(PhotoModel.DESC_CHANGED_TAG) && !photoTable.updateName(photo)) {
                return false;
            }
            db.markTransactionSuccessful();
        } catch (final BookException e) {
            return false;
        } finally {
            db.endTransaction();
        }
        // Events are posted only after the transaction has ended successfully. Date and time
        // changes each post a PhotoStampEvent with the same time, so changing both posts two.
        if (model2.isChanged(PhotoModel.DATE_CHANGED_TAG)) {
            EventBus.getDefault().post(new PhotoStampEvent(photo, time));
        }
        if (model2.isChanged(PhotoModel.TIME_CHANGED_TAG)) {
            EventBus.getDefault().post(new PhotoStampEvent(photo, time));
        }
        if (model2.isChanged(PhotoModel.POSITION_CHANGED_TAG)) {
            EventBus.getDefault().post(new PhotoLocationEvent(photo, loc));
        }
        if (model2.isChanged(PhotoModel.DESC_CHANGED_TAG)) {
            EventBus.getDefault().post(new PhotoNameEvent(photo, photo.getDescription()));
        }
        // The tags are cleared last because the checks above still need to read them.
        model2.clearChanges();
        return true;
    }

    /**
     * Can be called from any thread, because the toolbar change is posted to the UI thread. It is
     * skipped when there is no activity or toolbar. Clearing the menu first stops repeated calls
     * from adding the Done item more than once.
     */
    private void showDoneMenu() {
        final Activity activity = getHostActivity();
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toolbar toolbar = getToolbar();
                if (toolbar == null) {
                    return;
                }
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.common_done_menu);
                toolbar.setOnMenuItemClickListener(menuListener);
            }
        });
    }

    /**
     * Runs on the UI thread like showDoneMenu and empties the toolbar menu. It is called only
     * after a successful save.
     */
    private void hideDoneMenu() {
        final Activity activity = getHostActivity();
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toolbar toolbar = getToolbar();
                if (toolbar == null) {
                    return;
                }
                toolbar.getMenu().clear();
            }
        });
    }

    private class MenuClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {
            // The save runs on a new thread, which keeps the EXIF and database writes off the UI
            // thread. Returning false reports the click as not consumed.
            if (R.id.menu_done == menuItem.getItemId()) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseView();
                    }
                });
                thread.start();
            }
            return false;
        }
    }

    /**
     * Subscribers run in ASYNC mode, off the UI thread, and write directly to the shared photo and
     * model.
     */
    private class EventHandler {

        @SuppressWarnings("UnusedDeclaration")
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onDateEdit(@NonNull final PhotoTimeEvent event) {
            final PhotoModel model2 = (PhotoModel) getModel();
            final PhotoBookItem photo = model2.getPhoto();
            final long date = event.getTime();
            // Sets the new time on the photo and flags the date as changed. Date and time edits
            // wait for the user to press Done, while position and description edits save straight
            // away.
            photo.setLocation(photo.getSource().withTime(date));
            model2.markChanged(PhotoModel.DATE_CHANGED_TAG);
            showDoneMenu();
        }

        @SuppressWarnings("UnusedDeclaration")
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onTimeEdit(@NonNull final PhotoIndexEvent event) {
            final PhotoModel model2 = (PhotoModel) getModel();
            final PhotoBookItem photo = model2.getPhoto();
            final long time = event.getIndex();
            photo.setLocation(photo.getSource().withTime(time));
            model2.markChanged(PhotoModel.TIME_CHANGED_TAG);
            showDoneMenu();
        }

        @SuppressWarnings("UnusedDeclaration")
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onPositionEdit(final LocationItem event) {
            final PhotoModel model2 = (PhotoModel) getModel();
            final PhotoBookItem photo = model2.getPhoto();
            // Ignores position events meant for other objects: the event's owner must loosely
            // match the URL built for this photo.
            if (!ObjectUtils.equalsLoosely((Object) UrlUtil.buildObjectUrl(photo), (Object) event.getOwner())) {
                return;
            }
            final Position3D position3D = event.getPosition();
            // An empty position is ignored, so it cannot overwrite the stored coordinates.
            if (Position3D.isEmpty(position3D)) {
                return;
            }
            // The photo keeps its timestamp, and its latitude, longitude and altitude are all
            // replaced.
            photo.setLocation(new ProviderLocation(photo.getSource().getTime(), position3D.getLatitude(),
                    position3D.getLongitude(), position3D.getAltitude()));
            model2.markChanged(PhotoModel.POSITION_CHANGED_TAG);
            releaseView();
        }

        @SuppressWarnings("UnusedDeclaration")
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onDescEdit(@NonNull final PhotoPathEvent event) {
            // The description text arrives in the event's path field.
            final String desc = event.getPath();
            final PhotoModel model2 = (PhotoModel) getModel();
            model2.getPhoto().setDescription(desc);
            model2.markChanged(PhotoModel.DESC_CHANGED_TAG);
            releaseView();
        }
    }
}
