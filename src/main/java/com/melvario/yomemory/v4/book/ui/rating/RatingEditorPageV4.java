/*
 * Hosts the rating editor for one book object, with a RatingEditorModel built from the page URI as
 * its model and a RatingEditorFragment as its view. Loading resolves the target object first and
 * then runs the shared rating load. editAttribute opens a text dialog for one attribute's comment,
 * creating an empty rating when none exists, and saves the text through the book's rating store
 * before it flags the model and notifies the fragment. editAddon opens a nested editor page for an
 * addon object; on an OK result it reloads that addon's rating and marks the model changed. A back
 * press goes to the RatingEditor first.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.ui.rating.RatingEditor;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.rating.RatingConfig;
import com.melvario.yomemory.v4.book.rating.RatingConfigItem;
import com.melvario.yomemory.v4.book.rating.RatingConfigManager;

import org.melvario.model.IdentifiedHolder;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.ui.ActivityResultHandler.MainResultHandler;

public class RatingEditorPageV4 extends RatingPageV4 implements Marker2 {

    private RatingEditor<RatingAttr, RatingEditorModel> page;

    {
        // Runs before any constructor body, so the editor exists from construction on.
        // getRatingEditor always returns this same instance.
        page = new RatingEditor<>(this);
    }

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newEditorPresenter(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return newController();
    }

    @Override
    protected boolean handleBackPress() {
        // When finishRating returns true the press is consumed here and the base class never sees
        // it; otherwise the default back handling runs.
        if (page.finishRating()) {
            return true;
        }
        return super.handleBackPress();
    }

    @NonNull
    @Override
    public java.lang.String getPageName() {
        return "RatingEditorV4";
    }

    @NonNull
    public RatingEditorModel newEditorPresenter(Uri uri) {
        return new RatingEditorModel(uri, TagCache.forController(this));
    }

    public RatingEditorFragment newController() {
        return new RatingEditorFragment(this);
    }

    public RatingEditor<RatingAttr, RatingEditorModel> getRatingEditor() {
        return page;
    }

    @Override
    protected void loadData() {
        final RatingEditorModel m = (RatingEditorModel) getControllerModel();
        // The descriptor is resolved against the book config before the base load runs.
        MutableObject.MutableObjectHolder object = getBook().getBookConfig().find(m.getDescriptor());
        // isInstance is false for null, so a missing object and an object of another type both
        // fail the load locally and skip super.loadData, and no ratings are read.
        if (!IdentifiedHolder.class.isInstance(object)) {
            m.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }
        // Set before super.loadData, so saveValue later has a target to pass to saveItem.
        m.setTargetObject((IdentifiedHolder) object);
        super.loadData();
    }

    /**
     * resultCode is not used to open the dialog; it is handed unchanged to the fragment's onResult
     * after a successful save.
     */
    void editAttribute(@NonNull final String code, final int resultCode) {
        final RatingEditorModel model = (RatingEditorModel) getControllerModel();

        RatingAttr attrPlain = model.getAttrRating().get(code);
        // No rating exists yet for this code, so an empty one is created and registered in the
        // model so that saveValue can find it. The show order falls back to 0 when no config is
        // found or the config has no such attribute.
        if (attrPlain == null) {
            RatingConfig attributes = (RatingConfig) getBook().getBookFile().getRatingByKey(model.getRatingCode());
            RatingConfigItem attr = attributes == null ? null : attributes.findAttr(code);
            int order = attr == null ? 0 : attr.getShowOrder();
            attrPlain = new RatingAttr(AuthorSession.getInstance().getAuthor().getSequence(), model.getBookId(),
                    code, model.getDescriptor(), new RatingValue(), order);
            model.addAttrRating(code, attrPlain);
        }
        UiUtil.showTextInputDialog(this, R.string.rating_simple_edit_title, attrPlain.getRatingValue().getComment(),
                R.string.rating_simple_edit_normal_hint, R.string.rating_simple_edit_empty_hint,
                createRequestCode(getPageName() + ".AttrSimple:" + code, new MainResultHandler() {

                    @Override
                    protected void onValueSelected(@NonNull String value) {
                        saveValue(value);
                    }

                    private void saveValue(String value) {
                        // Looks the attribute up again when the result arrives instead of reusing
                        // attrPlain, and drops the value without saving when the model no longer
                        // holds this code.
                        RatingAttr oldAttr = model.getAttrRating().get(code);
                        if (oldAttr == null) {
                            return;
                        }
                        RatingValue oldAttrValue = oldAttr.getRatingValue();
                        // The comment is written into the model's value before saving, so the
                        // change stays in memory even when saveItem then returns false.
                        oldAttrValue.setComment(value);

                        // On a failed save it returns before the flag is enabled and before the
                        // view is told the result.
                        if (!((RatingConfigManager.RatingItemHelper) getBook().getBookFile().getRatingStore())
                                .saveItem(model.getTargetObject(), code, oldAttr)) {
                            return;
                        }
                        model.getFlags().enableSecond();
                        ((RatingEditorFragment) getControllerView()).onResult(resultCode);
                    }
                }));
    }

    void editAddon(@NonNull final ObjectDescriptor addon) {
        // Without a host activity no child page is started and no callback is registered.
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        FragmentFactory.startPage(this, activity, new RatingEditorPageV4(),
                new RatingEditorModel(false, ((RatingEditorModel) getControllerModel()).getBookId(), TagCache.forController(this), addon),
                createRequestCode(getPageName() + ".editAddon:" + addon.getType() + '/' + addon.getId(), new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // Any result other than RESULT_OK, such as a cancel, leaves this page's
                        // model unchanged.
                        if (Activity.RESULT_OK != resultCode) {
                            return;
                        }
                        RatingPageModel model = (RatingPageModel) getControllerModel();
                        // Only that addon's rating is reloaded into the current model, and then
                        // the model is marked changed and observers are notified.
                        RatingLoader.loadAddonRating(model, addon);
                        ((RatingEditorModel) getControllerModel()).markChanged(-1);
                        notifyChange("editAddon(" + addon + ").finish");
                    }
                }));
    }
}
