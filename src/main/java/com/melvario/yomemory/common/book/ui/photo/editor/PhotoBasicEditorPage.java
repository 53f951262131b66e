/*
 * Tab page for editing a photo's date, time, description and tags. It uses a BasicInfoEditorView
 * as its MVC view and adds a tag list plugin that shows icons and picks tags to add. Taps in the
 * view call pickDate, pickTime or editDesc, and each opens a dialog tied to a named request.
 * onRequestResult reads the returned "new_value" extra and writes it onto the photo. It then posts
 * an event on the default EventBus and refreshes the status. loadData fetches nothing; it only
 * marks the model as loaded and sends a change notice.
 */
package com.melvario.yomemory.common.book.ui.photo.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.photo.PhotoPage;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoIndexEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoPathEvent;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoTimeEvent;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.ui.pick.PickMode;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.model.MutableObject;
import org.melvario.util.ObjectUtils;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.ViewController;
import org.melvario.ui.UiUtil;

/**
 * Photo basic info page
 */
public class PhotoBasicEditorPage extends PhotoPage implements TagPresenter, Marker2 {

    /**
     * These request names go to getRequestCode when a dialog opens and are matched against
     * request.name in onRequestResult. They must differ from each other, or the switch cannot
     * route each result to the right case.
     */
    static final String TIME_PICK_REQ = "PhotoBasicEditor.TIME_PICK_REQ";
    static final String DATE_PICK_REQ = "PhotoBasicEditor.DATE_PICK_REQ";
    static final String DESC_EDIT_REQ = "PhotoBasicEditor.DESC_EDIT_REQ";

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoBasicEditor";
    }

    TagListFragment<PhotoBookItem> tagBox;

    @Override
    public BasicInfoEditorView createMvcView() {
        return createView();
    }

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder getObject() {
        return getPhoto();
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        // The tag box is appended to the parent's plugin list, so it is registered along with the
        // plugins that PhotoPage creates.
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        tagBox = new TagListFragment<>(this, R.id.photo_detail_tag_box);
        tagBox.getTagListModel().setPickMode(PickMode.PICK_ADD);
        tagBox.getTagListModel().setDisplayStyle(TagListModel.DisplayStyle.ICON);
        plugins.add(tagBox);

        // The tag entity is bound only when the model is already loaded. Otherwise the tag list
        // has no entity after this method returns.
        if (Model.LoadState.NORMAL == ((PhotoModel.PlugPhotoEditorModel) getModel()).getStatus()) {
            tagBox.getTagListModel().setEntity(((PhotoModel.PlugPhotoEditorModel) getModel()).getObjectTagEntity());
        }
        return plugins;
    }

    @Override
    public void onRequestResult(@NonNull final Request request, final int resultCode,
                                final Intent data) {
        // A cancelled or failed dialog leaves the photo unchanged, and the data intent is read
        // only after this check.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        final PhotoBookItem photo = ((PhotoModel) getModel()).getPhoto();
        final long value;
        // There is no default case, so results for request names not listed here are ignored.
        switch (request.name) {
            case DATE_PICK_REQ:
                // The picker returns milliseconds as a string. For example, "1500000000000" parses
                // to that long value, while a missing or unparsable extra gives 0L.
                value = ObjectUtils.toLong(data.getStringExtra("new_value"), 0L);
                photo.setLocation(photo.getSource().withTime(value));
                // The date and time results update the photo the same way and differ only in the
                // event they post. PhotoEditorPage reacts to a PhotoTimeEvent by flagging the date
                // as changed, and to a PhotoIndexEvent by flagging the time.
                EventBus.getDefault().post(new PhotoTimeEvent(photo, value));
                refreshStatus();
                break;
            case TIME_PICK_REQ:
                value = ObjectUtils.toLong(data.getStringExtra("new_value"), 0L);
                photo.setLocation(photo.getSource().withTime(value));
                EventBus.getDefault().post(new PhotoIndexEvent(photo, value));
                refreshStatus();
                break;
            case DESC_EDIT_REQ:
                final String desc = data.getStringExtra("new_value");
                photo.setDescription(desc);
                // The description is sent in a PhotoPathEvent. The PhotoEditorPage subscriber
                // reads it back with getPath and marks the description as changed.
                EventBus.getDefault().post(new PhotoPathEvent(photo, desc));
                refreshStatus();
                break;
        }
    }

    @NonNull
    public PhotoModel.PlugPhotoEditorModel createModel(@NonNull final Uri id) {
        return new PhotoModel.PlugPhotoEditorModel(id);
    }

    /**
     * Passing this page satisfies BasicInfoEditorView, which casts its owner to
     * PhotoBasicEditorPage.
     */
    public BasicInfoEditorView createView() {
        return new BasicInfoEditorView(this);
    }

    @NonNull
    public PhotoBookItem getPhoto() {
        return ((PhotoModel.PlugPhotoEditorModel) getModel()).getPhoto();
    }

    @Override
    protected void loadData() {
        ((PhotoModel) getModel()).setStatus(Model.LoadState.NORMAL);
        // The status is set to NORMAL before the notice is sent, so anything that reacts to the
        // notice sees a loaded model.
        notifyChange("loadData");
    }

    void pickDate() {
        // The date dialog starts from the photo's current timestamp. The chosen value comes back
        // through onRequestResult under DATE_PICK_REQ.
        final long time = ((PhotoModel) getModel()).getPhoto().getSource().getTime();
        UiUtil.showDatePickDialog(this, getString(R.string.photo_detail_BasicInfo_date), time,
                getRequestCode(DATE_PICK_REQ));
    }

    void pickTime() {
        // The time dialog starts from the same timestamp as the date dialog. Its result comes back
        // under TIME_PICK_REQ.
        final long time = ((PhotoModel) getModel()).getPhoto().getSource().getTime();
        UiUtil.showTimePickDialog(this, getString(R.string.photo_detail_BasicInfo_time), time,
                getRequestCode(TIME_PICK_REQ));
    }

    void editDesc() {
        // The current description fills the input in advance, and the edited text comes back under
        // DESC_EDIT_REQ.
        UiUtil.showTextInputDialog(this, R.string.photo_edit_desc_input_title,
                ((PhotoModel) getModel()).getPhoto().getDescription(), R.string.photo_edit_desc_input_normal_hint,
                R.string.photo_edit_desc_input_empty_hint, getRequestCode(DESC_EDIT_REQ));
    }

}
