/*
 * Shows a photo map drawn from several selected books. The inherited loadData asks the inner
 * controller whether its book and tag filter data is loaded. The controller's dismissProgress then
 * checks the selected tag, fetches missing routes and tracks, gathers photos, counts photos per
 * tag and book, and builds and draws the layers. Page and controller share the model from
 * getControllerModel and report progress through notifyChange.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.style.TagShowConfig;
import com.melvario.yomemory.common.book.ui.filter.MultiBookFilterPage;
import com.melvario.yomemory.common.book.ui.filter.PickListener;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Node.Type2;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;

public class MultiBookPhotoMapPage
        extends PhotoMapPage<MultiBookPhotoMapModel, MultiBookPhotoMapPresenter>
        implements PickPageHolder {

    /**
     * The same controller is handed out as the filter page and as the pick listener. It is created
     * during page construction with the page as its host.
     */
    private MultiBookPhotoMapController controller = new MultiBookPhotoMapController(this);

    @Override
    @NonNull
    public MultiBookFilterPage getPage() {
        return controller;
    }

    @Override
    @NonNull
    public MultiBookPhotoMapModel createModel(Uri uri) {
        return newMultiBookModel(uri);
    }

    @NonNull
    public MultiBookPhotoMapModel newMultiBookModel(Uri uri) {
        return new MultiBookPhotoMapModel(uri, TagCache.forController(this));
    }

    public MultiBookPhotoMapPresenter createPresenter() {
        return new MultiBookPhotoMapPresenter(this);
    }

    @Override
    public MultiBookPhotoMapPresenter createMvcView() {
        return createPresenter();
    }

    @Override
    protected boolean isFilterReady() {
        // Called from the inherited loadData, which ignores the result.
        return controller.ensureLoaded();
    }

    @NonNull
    @Override
    public PickListener getListener() {
        return controller;
    }

    @Override
    protected void loadData() {
        super.loadData();

        MultiBookPhotoMapModel model = getControllerModel();

        // Animations are turned off only when loading has already left the model in the normal
        // state.
        if (Model.LoadState.NORMAL == model.getStatus()) {
            setAnimationEnabled(false);
        }
        notifyChange("loadData");
    }

    @Override
    @NonNull
    public String getPageName() {
        return "MultiBookPhotoMap";
    }

    private class MultiBookPhotoMapController
            extends MultiBookFilterPage<MultiBookPhotoMapModel, MultiBookPhotoMapPage> {

        private MultiBookPhotoMapController(@NonNull MultiBookPhotoMapPage page) {
            super(page, page);
        }

        @Override
        protected void onBookLoaded(@NonNull TagShowConfig config) {
            loadConfig(config, true);
        }

        @Override
        protected void dismissProgress() {
            MultiBookPhotoMapModel model = MultiBookPhotoMapPage.this.getControllerModel();

            TagTypeShowNode tagNode = model.getSelectedTag();
            // A missing selected tag counts as a failure only when the selection holds books. With
            // no books the method goes on with a null tag.
            if (tagNode == null && !model.getPickState().hasNoBooks()) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                // This path notifies listeners itself, because the rest of the method is skipped.
                MultiBookPhotoMapPage.this.notifyChange(getPageName() + ".afterLoadTagFilterConfigSuccess");
                return;
            }

            // Routes and tracks are fetched only when the model has none, so repeated calls keep
            // data that is already loaded.
            if (model.getRoutes().isEmpty()) {
                MultiBookPhotoMapPage.this.loadRoutes();
            }
            if (model.getTracks().isEmpty()) {
                MultiBookPhotoMapPage.this.loadTracks();
            }
            // Photos are gathered and tag counts filled before the status changes, so the filter
            // can show counts once the map is normal.
            Map<EncryptedBook, List<PhotoBookItem>> data = MultiBookPhotoMapPage.this.collectPages(tagNode);
            MultiBookPhotoMapPage.this.fillTagGroups();
            // init rendering dataset
            model.setStatus(Model.LoadState.NORMAL);
            // The status is set to normal before the layers are built, so an exception below can
            // still downgrade it to a local load failure.
            model.markChanged(256);
            try {
                // Layers are built first, then the gathered photos are rendered into them, and
                // releaseView applies the resulting map bounds.
                MultiBookPhotoMapPage.this.buildMapLayers(false);
                MultiBookPhotoMapPage.this.createRenderData(data);
                MultiBookPhotoMapPage.this.releaseView();
            } catch (Exception e) {
                // Failures while building or drawing are logged and recorded in the model instead
                // of being thrown on.
                LogUtil.error(getPageName(), "init map failed", e);
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            }
        }

        @Override
        public void onChanged() {
            MultiBookPhotoMapPage.this.releaseView();
        }
    }

    /**
     * Counts the photos for each Type2 tag in each selected book into a table keyed by tag and
     * book sequence; for example, two books and three Type2 tags give six counts. Tags of other
     * types are ignored, and books whose context fails to open get no entries. The filled table is
     * set on the tag filter after all books are done.
     */
    private void fillTagGroups() {
        DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCounts = new DoubleKeyMap<>();
        MultiBookPhotoMapModel model = getControllerModel();
        TagPickModel tagModel = model.getPickState().getTagFilter();
        for (EncryptedBook book : model.getPickState().getSelection().getBooksById().values()) {
            BookAccessor bookCtx;
            try {
                bookCtx = BookFactory.getBookContext(book);
            } catch (Exception e) {
                continue;
            }
            PhotoTableManager bookHelper = bookCtx.getBookConfig().getTable(PhotoTableManager.class);
            for (TagTypeShowNode node : tagModel.getTags()) {
                if (!Type2.class.isInstance(node)) {
                    continue;
                }
                Type2 type2 = (Type2) node;
                tagCounts.put(node, book.getSequence(), bookHelper.countByFilter(type2.getSource()));
            }
        }
        tagModel.setTagCounts(tagCounts);
    }
}
