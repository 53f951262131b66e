/*
 * Shows one tag, with a toolbar title and a favourite toggle. createModel supplies a
 * TagDetailFlingModel and createMvcView supplies a TagViewerPresenter. checkStatus fills in the
 * model's tags and photo owners before reporting NORMAL, and only in that state does
 * onCreateToolbarMenu build the full menu. FragmentRequestHandler turns a fragment request into
 * arguments for a new page and stores the request in that page's model, so postEvent can later
 * post it on the EventBus with a position. Favourite state is read and written through
 * ObjectFavoriteDao using the book id and the tag.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilder;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilderProvider;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.favorite.FavoriteMenuController;
import com.melvario.yomemory.common.util.SwipeUtil;
import com.melvario.yomemory.common.util.UrlUtil;

import org.simple.eventbus.EventBus;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;

public class TagViewerPage extends TagObjectPage implements ArgumentsBuilderProvider {

    /**
     * Created on the first rebuildToolbar call that finds a saved tag, then reused. It stays null
     * for a new tag or when the book id is 1 or lower.
     */
    @Nullable
    private TagFavoriteMenu favoriteMenu;

    /**
     * This handler is what getArgumentsBuilder returns.
     */
    private FragmentRequestHandler requestHandler = new FragmentRequestHandler();

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newPageInfo(uri);
    }

    @Override
    public TagViewerPresenter createMvcView() {
        return newRequestHandler();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // Until the model reaches NORMAL, the toolbar shows only the fixed title and no favourite
        // menu is created.
        if (Model.LoadState.NORMAL != ((TagDetailFlingModel) getModel()).getStatus()) {
            toolbar.setTitle(R.string.tag_detail_title);
        } else {
            rebuildToolbar();
        }
        return true;
    }

    @NonNull
    public TagDetailFlingModel newPageInfo(Uri uri) {
        return TagDetailFlingModel.create(uri, TagCache.forController(this));
    }

    public TagViewerPresenter newRequestHandler() {
        return new TagViewerPresenter(this);
    }

    @Override
    protected Model.LoadState checkStatus(@NonNull BookAccessor bookAccessor) {
        BookContext book = bookAccessor.getBookConfig();
        TagDetailFlingModel m = (TagDetailFlingModel) getModel();
        // applyTags runs on the model before the tag is read for the photo lookup. This method
        // always returns NORMAL, and anything the loader throws propagates.
        TagDetailLoader loader = new TagDetailLoader();
        loader.applyTags(m);
        DynamicObject tag = m.getObject();
        m.setPhotoOwner(loader.findPhotos(book, tag));
        return Model.LoadState.NORMAL;
    }

    void rebuildToolbar() {
        final Toolbar toolbar = getToolbar();
        // Without a toolbar, neither the title nor the menu is touched.
        if (null == toolbar) {
            return;
        }
        toolbar.setTitle(createTitle());
        Menu menu = toolbar.getMenu();
        // Clearing first keeps repeated calls from stacking menu items.
        menu.clear();

        if (null == favoriteMenu) {
            TagDetailFlingModel pm = (TagDetailFlingModel) getModel();
            DynamicObject tag = pm.getObject();
            long bookId = pm.getBookId();
            // Example: a book id of 1, or a tag whose sequence equals Entity.DEFAULT_ID, returns
            // here with an empty menu. favoriteMenu stays null, so this check runs again on the
            // next call.
            if (bookId <= 1 || Entity.DEFAULT_ID.longValue() == tag.getObject().getSequence())//new tag
                return;
            // This id, built from the book id, type and sequence, becomes the menu's title and its
            // getTargetId.
            String gid = UrlUtil.buildGidUrl(bookId, tag.getObject().getType(), tag.getObject().getSequence());

            favoriteMenu = new TagFavoriteMenu(gid);

            // Set only once, together with the menu. The favourite controller handles the click
            // first, and every other item gets false.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (favoriteMenu.getMenuItemClickListener().onMenuItemClick(menuItem)) {
                        return true;
                    }

                    //noinspection SwitchStatementWithoutDefaultBranch
                    switch (menuItem.getItemId()) {
                    }
                    return false;
                }
            });

        }
        // the menu was cleared above: its favourite item comes back on every update
        toolbar.inflateMenu(R.menu.tag_view_menu);
        // Called after inflateMenu, because the controller is given the toolbar and
        // R.id.menu_favorite rather than a menu item.
        favoriteMenu.refreshMenuItem();

    }

    private String createTitle() {
        DynamicObject tag = ((TagDetailFlingModel) getModel()).getObject();
        // The title pattern is filled with the tag's display name from TagUtils.
        return getString(R.string.tag_detail_title_pattern, TagUtils.getDisplayName(getContext(), tag));
    }

    @Override
    public ArgumentsBuilder getArgumentsBuilder() {
        return requestHandler;
    }

    // forwards the pending fling request together with the given position
    void postEvent(int position) {
        FragmentFactory.FragmentRequest flingRequest =
                ((TagDetailFlingModel) getModel()).getFlingToBorderModelPlug().getRequest();
        // Nothing is posted when the model holds no request.
        if (null == flingRequest) return;
        SwipeUtil.FragmentRequestEntry event = new SwipeUtil.FragmentRequestEntry(flingRequest, position);
        EventBus.getDefault().post(event);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "TagViewer";
    }

    /**
     * The target is the model's current tag, read fresh on every call, and the target id is the id
     * string given to the constructor.
     */
    private class TagFavoriteMenu extends FavoriteMenuController {
        final String title;

        @Override
        public Object getTarget() {
            return getTag();
        }

        @Override
        public Object getTargetId() {
            return getTitle();
        }

        protected TagFavoriteMenu(@NonNull String title) {
            // Registers under the "YoObject" category with the R.id.menu_favorite item.
            super("YoObject", R.id.menu_favorite);
            this.title = title;
        }

        @Override
        public
        @Nullable
        Toolbar getToolbar() {
            return TagViewerPage.this.getToolbar();
        }

        public String getTitle() {
            return title;
        }

        public DynamicObject getTag() {
            return ((TagDetailFlingModel) TagViewerPage.this.getModel()).getObject();
        }

        @Override
        public boolean isFavorite() {
            TagDetailFlingModel pm = (TagDetailFlingModel) TagViewerPage.this.getModel();
            ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
            // Looks up the favourite by book id and object key.
            return dao.isFavorite(pm.getBookId(), pm.getObject().getKey());
        }

        @Override
        public boolean canAdd() {
            TagDetailFlingModel pm = (TagDetailFlingModel) TagViewerPage.this.getModel();
            ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
            // Reports success only when addFavorite returns a count above zero. It adds the whole
            // object, while the lookup and removal use only its key.
            return dao.addFavorite(pm.getBookId(), pm.getObject()) > 0;
        }

        @Override
        public boolean canRemove() {
            TagDetailFlingModel pm = (TagDetailFlingModel) TagViewerPage.this.getModel();
            ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
            // Returns the DAO's own result, keyed by book id and object key.
            return dao.removeFavorite(pm.getBookId(), pm.getObject().getKey());
        }
    }

    protected class FragmentRequestHandler implements ArgumentsBuilder {

        @Override
        public Bundle createArguments(@NonNull FragmentFactory.FragmentRequest request) {
            //create new page info based on input fragment request
            Uri uri = FragmentFactory.buildUri(request);
            // A fresh model is built from the request's URI, separate from this page's model.
            TagDetailFlingModel pm = newPageInfo(uri);

            //input request is used by fling to fragment request in view model
            pm.getFlingToBorderModelPlug().setRequest(request);
            // The request is stored in the new model before the arguments are made, so the page
            // built from them can post it through postEvent.
            return createModelArguments(TagViewerPage.this, pm);
        }
    }

}
