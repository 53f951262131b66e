/*
 * Opens a tag editor screen when a TagOpen event arrives and turns the editor's successful result
 * into a TagCreate for the controller. The controller is held weakly and must be a
 * FragmentController, a TagPresenter and a TagEditorProvider at once. requestEditTag records the
 * tag being edited and starts the editor activity under the request code that the controller maps
 * from requestKey. onActivityResult matches the returned request by that key. buildTagResult then
 * pairs the controller's object with the recorded tag and clears the record.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.tag.edit.TagAttrEditDetail;
import com.melvario.yomemory.common.book.ui.tag.edit.TagEditorPage;
import com.melvario.yomemory.common.book.ui.tag.action.TagCreate;
import com.melvario.yomemory.common.book.ui.tag.action.TagOpen;
import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import java.lang.ref.WeakReference;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.net.UrlBuilder;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.AbstractModel.Request;

public class TagEditHandler<CTRL extends FragmentController & TagPresenter & TagEditHandler.TagEditorProvider> {

    private final WeakReference<CTRL> controllerRef;
    private final String requestKey;
    @Nullable
    private DynamicObject editingTag = null;

    public TagEditHandler(@NonNull final CTRL controller) {
        this.controllerRef = new WeakReference<>(controller);
        // The key is scoped by page name, so results meant for another page's editor fail the name
        // check in onActivityResult.
        requestKey = controller.getPageName() + ".TAG_EDIT_REQ";
    }

    @Nullable
    public CTRL getController() {
        return controllerRef.get();
    }

    @Nullable
    public OwnerHolder<MutableObjectHolder> onActivityResult(@NonNull final Request r,
            final int resultCode, final Intent data) {
        // Returns null unless the result is OK, the controller still exists, the request name
        // equals requestKey and an Intent came back.
        if (Activity.RESULT_CANCELED == resultCode) {
            return null;
        }
        if (Activity.RESULT_OK != resultCode) {
            return null;
        }
        final CTRL p = getController();
        if (p == null) {
            return null;
        }
        if (!requestKey.equals(r.name)) {
            return null;
        }
        if (null == data) {
            return null;
        }
        return buildTagResult(data);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void requestEditTag(@NonNull final TagOpen tagOpen) {
        final CTRL p = getController();
        if (p == null) {
            return;
        }
        final Activity act = p.getHostActivity();
        if (act == null) {
            return;
        }
        // Recorded before the editor model lookup, so it is set even when the provider returns
        // null and no editor opens.
        editingTag = tagOpen.getTag();
        final TagAttrEditDetail detail = p.getEditorModel(editingTag);
        if (detail == null) {
            return;
        }
        // The editor arguments travel as query parameters of the editor URI in an ACTION_EDIT
        // intent, and the controller turns requestKey into the numeric request code.
        final Bundle data = new TagEditorPage().createModelArguments(p, detail);
        final Uri uri = new UrlBuilder("yomemory", "ui") //
                .setPath("tag_edit").addParams(data).toUri();
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        act.startActivityForResult(intent, p.getRequestCode(requestKey));
    }

    private TagCreate buildTagResult(@NonNull final Intent data) {
        final TagPresenter tagFrag = getController();
        if (tagFrag == null) {
            editingTag = null;
            return null;
        }
        // The finally block clears editingTag on every path, so one editor result is consumed only
        // once.
        try {
            return new TagCreate(tagFrag.getObject(), editingTag);
        } finally {
            editingTag = null;
        }
    }

    /**
     * Supplies the editor detail for a tag; a null return stops the editor from opening.
     */
    public interface TagEditorProvider {

        @Nullable
        TagAttrEditDetail getEditorModel(@NonNull final DynamicObject tag);
    }
}
