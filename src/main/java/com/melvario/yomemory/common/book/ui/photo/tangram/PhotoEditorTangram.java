/*
 * Editor variant of the photo controller. It creates a PhotoEditorView and turns that view's
 * control clicks into EventBus events. Each post method reads the current photo from the model at
 * call time and posts it on the default bus, so the subscriber decides the actual action. The
 * model must hold a photo before any of these methods runs.
 */
package com.melvario.yomemory.common.book.ui.photo.tangram;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoLoadEvent;
import com.melvario.yomemory.common.book.ui.tag.action.TagPlain;
import com.melvario.yomemory.common.book.ui.tag.action.TagSingle;

import org.simple.eventbus.EventBus;
import org.melvario.model.DynamicObject;
import org.melvario.ui.ActivityProvider;

public class PhotoEditorTangram extends AbstractPhotoTangram<PhotoEditorView>
        implements BookHolder {

    /**
     * Delegates to createView, so overriding createView also changes the view that the MVC base
     * builds.
     */
    @Override
    public PhotoEditorView createMvcView() {
        return createView();
    }

    public PhotoEditorTangram(@NonNull ActivityProvider activityProvider, int layoutId) {
        super(activityProvider, layoutId);
    }

    @NonNull
    @Override
    public String getName() {
        return "PhotoEditorTangram";
    }


    public PhotoEditorView createView() {
        return new PhotoEditorView(this);
    }


    /**
     * The remove control posts PhotoActionEvent.Simple. The model is cast to PhotoTagData, the
     * type the base class creates.
     */
    void postRemoveEvent() {
        EventBus.getDefault().post(new PhotoActionEvent.Simple(((PhotoTagData) getModelDirect()).getPhoto()));
    }

    void postEditDescEvent() {
        EventBus.getDefault().post(new PhotoLoadEvent(((PhotoTagData) getModelDirect()).getPhoto()));
    }

    /**
     * Carries the clicked tag object along with the photo, so a subscriber knows which tag was
     * tapped.
     */
    void postTagClickEvent(DynamicObject tag) {
        EventBus.getDefault().post(new TagSingle(((PhotoTagData) getModelDirect()).getPhoto(), tag));
    }

    void postAddTagEvent() {
        EventBus.getDefault().post(new TagPlain(((PhotoTagData) getModelDirect()).getPhoto()));
    }
}
