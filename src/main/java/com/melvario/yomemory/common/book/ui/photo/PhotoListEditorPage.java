/*
 * Page controller for editing a photo list. It builds a PhotoEditorModel from the URI and a
 * PhotoListEditorFragment view. Photo select, delete and restore actions become events posted on
 * the default EventBus for subscribers to handle. Loading sets the model straight to NORMAL.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoClickEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoDeleteEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoRestoreEvent;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;

public class PhotoListEditorPage extends BookDependentPage<PhotoEditorModel, PhotoListEditorFragment>
        implements Marker2 {

    @NonNull
    @Override
    public PhotoEditorModel createModel(Uri uri) {
        return new PhotoEditorModel(uri);
    }

    @Override
    public PhotoListEditorFragment createMvcView() {
        return new PhotoListEditorFragment(this);
    }

    /**
     * Nothing is read here: the model is marked NORMAL and listeners are told through
     * notifyChange.
     */
    @Override
    protected void loadData() {
        PhotoEditorModel model = getModel();
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    /**
     * Only posts the event; the page does not change the model, so any reaction comes from
     * subscribers.
     */
    void postSelectEvent(@NonNull PhotoBookItem photo) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new PhotoClickEvent(photo));
    }

    public void deletePhoto(@NonNull PhotoBookItem photo) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new PhotoDeleteEvent(photo));
    }

    public void restorePhoto(@NonNull PhotoBookItem photo) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new PhotoRestoreEvent(photo));
    }

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoListEditor";
    }
}
