/*
 * Shows an existing tag object on a tabbed page and loads the data its tabs need. checkStatus runs
 * the TagDetailLoader queries for referencing objects, nearby objects and same-day groups, stores
 * each result in the model and then reports the page as loaded. While started, the page listens on
 * the event bus for position edits of its object, stores the new location, saves the object's
 * addons and re-posts a lighter event. The toolbar offers to place the object on a quote page only
 * while the page store has no page for it.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.ui.position.LocationItem;
import com.melvario.yomemory.common.book.ui.position.LocationItemLite;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.book.ui.tag.detail.TagObjectPage;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class TagEditorPage extends TagObjectPage
        implements Marker2 {

    @Override
    @NonNull
    public StatefulModel createModel(Uri arg) {
        return createState(arg);
    }

    @Override
    public TagEditorTabsPresenter createMvcView() {
        return newController();
    }

    @NonNull
    public TagAttrEditDetail createState(Uri uri) {
        return TagAttrEditDetail.fromUri(uri, TagCache.forController(this));
    }

    public TagEditorTabsPresenter newController() {
        return new TagEditorTabsPresenter(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page registers itself, so its subscriber method runs only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts with an empty menu and the plain title; refreshToolbar later sets the object-specific
     * title and menu.
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.tag_edit_PageTitle);
        return true;
    }

    /**
     * Clears the menu on each call so items are not added twice, and inflates the tag menu only
     * when findPageFor returns null. The click listener always returns false, even after handling
     * the show-in-chapter item.
     */
    void refreshToolbar() {
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        final DynamicObject object = ((TagAttrEditDetail) getModel()).getObject();
        toolbar.setTitle(getString(R.string.tag_edit_PageTitle_pattern,
                DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()),
                TagUtils.getDisplayName(getContext(), object)));

        toolbar.getMenu().clear();

        if (null == getBook().getPageStore().findPageFor(object))
        {
            toolbar.inflateMenu(R.menu.tag_edit_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (R.id.menu_show_in_chapter == item.getItemId()) {
                        releaseView();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Asks for a page name, prefilled with the object's display name. An empty answer shows a hint
     * and changes nothing. A non-empty one places the object on a quote page of that name, and the
     * toolbar is rebuilt so the menu follows the new lookup.
     */
    private void releaseView() {
        final DynamicObject object = ((TagAttrEditDetail) getModel()).getObject();
        UiUtil.showTextInputDialog(this, getString(R.string.tag_edit_show_in_chapter),
                TagUtils.getDisplayName(getContext(), object),
                getString(R.string.tag_attr_input_hint,
                        getString(R.string.page_attribute_title)),
                getString(R.string.tag_attr_empty_hint,
                        getString(R.string.page_attribute_title)),
                createRequestCode("TagEditor.showAtHome",
                        new ActivityResultHandler.MainResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull String arg) {
                                if (ObjectUtils.isEmpty(arg)) {
                                    UiUtil.showSnackBar(TagEditorPage.this,
                                            Message2.ofResIdWithArgs
                                                    (R.string.tag_attr_empty_hint,
                                                            TagEditorPage.this.getString(R.string.page_attribute_title)),
                                            null, null);
                                } else {
                                    TagEditorPage.this.getBook().getPageStore().createPage(
                                            PageType.QUOTE_TYPE.getName(), null, arg, 0,
                                            UrlUtil.buildObjectUrl(getBook().getBook(), object));
                                    TagEditorPage.this.refreshToolbar();
                                }
                            }
                        }));
    }

    /**
     * The object's URL is rebuilt from the model's book id and compared with the item's owner, so
     * edits for any other object are ignored.
     */
    @Subscriber(mode = ThreadMode.ASYNC)
    private void onPositionEdited(LocationItem item) {
        final TagAttrEditDetail state = (TagAttrEditDetail) getModel();
        if (!ObjectUtils.equalsSafe((Object) UrlUtil.buildObjectUrl(state.getBookId(), state.getObject()),
                (Object) item.getOwner())) {
            return;
        }

        // The location is set on the model before the save and stays set whatever the save
        // returns.
        state.setLocation(item.getPosition());

        // The lighter event is re-posted only when the store has saved the object's addons.
        if (getBook().getBookConfig().getCache().saveAddons(state.getObject())) {
            // The lighter event carries the same owner and position as the incoming item.
            EventBus.getDefault().post(new LocationItemLite(item.getOwner(), item.getPosition()));
        }
    }

    /**
     * Runs the loader queries against the book's store and always reports NORMAL. Referenced
     * groups replace the model's owners only when the result is non-empty, so an empty query keeps
     * what the model already holds.
     */
    @Override
    protected Model.LoadState checkStatus(@NonNull BookAccessor book) {
        final BookContext store = book.getBookConfig();

        final TagAttrEditDetail state = (TagAttrEditDetail) getModel();

        final TagDetailLoader loader = new TagDetailLoader();

        final Map<YoClass, List<DynamicObject>> referenced = loader
                .collectReferenceGroups(state, store, state.getObject(), state.objectCache);
        if (!CollectionUtils.isEmpty(referenced)) {
            state.replaceOwners(referenced);
        }

        // Nearby objects go to the nearby map, and the other classes' objects of the same day to
        // the same-day list that the same-date tab shows.
        state.addNearbyObjects(
                loader.collectNearbyByObject(book, state.getObject(), state.objectCache, 0.5));

        state.getSameDay().updateObjects(
                loader.collectGroupsByName(state, book, state.getObject(), state.objectCache));

        return Model.LoadState.NORMAL;
    }

    /**
     * Fixed page name, declared final so subclasses keep it.
     */
    @Override
    @NonNull
    public final String getPageName() {
        return "TagEditor";
    }
}
