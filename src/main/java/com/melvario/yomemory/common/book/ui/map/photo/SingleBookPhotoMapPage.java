/*
 * Photo map page for one book. The inherited load asks a lazily built filter controller to load
 * the book's tag filter. Unless the model reports a local failure, loadData then fetches routes
 * and tracks, gathers photos for the selected tag, marks the model normal, and builds and draws
 * the layers. The page also exposes the model's book and id as a book screen.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.filter.SingleBookFilterPagePlug;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Node;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.util.LogUtil;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class SingleBookPhotoMapPage
        extends PhotoMapPage<SingleBookPhotoMapModel, SingleBookPhotoMapPresenter>
        implements BookScreen<SingleBookPhotoMapModel, SingleBookPhotoMapPresenter> {

    @NonNull
    @Override
    public SingleBookPhotoMapModel createModel(Uri uri) {
        return newSingleBookModel(uri);
    }

    @NonNull
    public SingleBookPhotoMapModel newSingleBookModel(Uri uri) {
        return new SingleBookPhotoMapModel(uri, TagCache.forController(this));
    }

    public SingleBookPhotoMapPresenter createPresenter() {
        return new SingleBookPhotoMapPresenter(this);
    }

    @Override
    public SingleBookPhotoMapPresenter createMvcView() {
        return createPresenter();
    }

    @Override
    protected void loadData() {
        super.loadData();
        SingleBookPhotoMapModel model = getControllerModel();
        // Only a local load failure, such as a failed open in the model constructor, stops the
        // load here.
        if (Model.LoadState.LOAD_FAILED_LOCAL != model.getStatus()) {
            TagPickModel tagModel = model.getPickState().getTagFilter();

            // Routes and tracks are loaded on each call without checking for existing data.
            loadRoutes();
            loadTracks();

            Map<EncryptedBook, List<PhotoBookItem>> data = collectPages(tagModel.getSelectedTag());
            // init rendering dataset
            model.setStatus(Model.LoadState.NORMAL);
            // The status was set to normal first, so an exception while building or drawing can
            // downgrade it to a local failure after logging.
            try {
                buildMapLayers(false);
                createRenderData(data);
                releaseView();
            } catch (Exception e) {
                LogUtil.error(getPageName(), "init map failed", e);
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            }
        }
        // Listeners are notified whatever the outcome.
        notifyChange("loadData");
    }

    @Override
    protected boolean isFilterReady() {
        // Called from the inherited loadData, so the controller, and with it the model's book, is
        // needed at that point.
        return getController().loadFilter();
    }

    private SingleBookFilterPagePlug controller;

    private SingleBookFilterPagePlug getController() {
        // Built on first use because it needs the opened book; getBook throws BookOpenException
        // when the model has none.
        if (controller == null) {
            controller = new SingleBookPhotoMapController(this, getControllerModel().getBook());
        }
        return controller;
    }

    @Override
    @NonNull
    public String getPageName() {
        return "SingleBookPhotoMap";
    }

    @Override
    public long getBookId() {
        return getControllerModel().getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return getControllerModel().getBook();
    }

    private class SingleBookPhotoMapController
            extends SingleBookFilterPagePlug<SingleBookPhotoMapModel, SingleBookPhotoMapPage> {

        /**
         * Photo table of the page's book, looked up once and reused for every tag weight.
         */
        final PhotoTableManager bookHelper;

        public SingleBookPhotoMapController(@NonNull SingleBookPhotoMapPage page, @NonNull BookAccessor book) {
            super(page, page, book);
            bookHelper = SingleBookPhotoMapPage.this.getBook().getBookConfig().getTable(PhotoTableManager.class);
        }

        @Override
        protected int getTagWeight(@NonNull Node node) {
            // A tag's weight is the number of photos matching its source class.
            return bookHelper.countByFilter(node.getSource());
        }

        @Override
        protected List<TypeDescriptor> loadMarkers(@NonNull BookAccessor book) {
            List<TypeDescriptor> markers = super.loadMarkers(book);
            // YoClass.NULL is added to the parent's marker list, so that list must accept
            // additions.
            markers.add(YoClass.NULL);
            return markers;
        }

        @Override
        protected List<TagTypeShowNode> getPrimaryTags() {
            // Primary tags are the book's tag tree, with the default tags added to the same list.
            List<TagTypeShowNode> primaryTags = TagPickUtil.buildTagTree(book);
            TagPickModel.addDefaultTags(primaryTags);
            return primaryTags;
        }

        @Override
        protected List<TagTypeShowNode> getSecondaryTags() {
            return Collections.emptyList();
        }
    }
}
