/*
 * Basic-info tab of the photo viewer. It builds a PhotoModel from the launch Uri and a
 * PhotoBasicInfoView to show it, and adds a tag-list plugin that shows the photo's tags as icons
 * in view-only mode. loadData fetches nothing: it only marks the model loaded and notifies, which
 * makes the view read the photo the model already holds.
 */
package com.melvario.yomemory.common.book.ui.photo.viewer;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.photo.PhotoPage;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.ui.pick.PickMode;

import java.util.List;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;

public class PhotoBasicViewerPage extends PhotoPage implements TagPresenter {

    TagListFragment<PhotoBookItem> tagBox;

    @Override
    @NonNull
    public StatefulModel createModel(Uri arguments) {
        return newPresenter(arguments);
    }

    @Override
    public PhotoBasicInfoView createMvcView() {
        return createPresenter();
    }

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder getObject() {
        // Hands the photo to the TagPresenter side as the object whose tags are shown; the model
        // must be a PhotoModel for this cast to hold.
        return ((PhotoModel) getModel()).getPhoto();
    }

    @Override
    protected void loadData() {
        // No loading step is needed because the photo is read straight from the model; the notify
        // drives PhotoBasicInfoView.onModelEvent.
        getModel().setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @NonNull
    public PhotoModel newPresenter(Uri arguments) {
        return new PhotoModel.SimplePhotoEditorModel(arguments);
    }

    public PhotoBasicInfoView createPresenter() {
        return new PhotoBasicInfoView(this);
    }

    @Override
    @NonNull
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        tagBox = new TagListFragment<>(this, R.id.photo_detail_tag_box);
        tagBox.getTagListModel().setPickMode(PickMode.VIEW);
        tagBox.getTagListModel().setDisplayStyle(TagListModel.DisplayStyle.ICON);
        plugins.add(tagBox);
        // The tag entity is bound only if the model is already loaded when the plugins are made;
        // otherwise this method leaves the tag box without an entity.
        if (Model.LoadState.NORMAL == getModel().getStatus()) {
            tagBox.getTagListModel().setEntity(((PhotoModel) getModel()).getObjectTagEntity());
        }
        return plugins;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "PhotoBasicViewer";
    }

}
