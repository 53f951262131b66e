/*
 * Lets the user pick tags, which are objects of a book's dynamic classes, and returns them to the
 * calling activity as a comma-joined list of object URLs. loadData builds the accepted class list
 * and, outside NEW mode, recent objects per class. notifyChanged turns the model's selection into
 * the activity result. When it meets a placeholder selection, whose id is Long.MAX_VALUE, it opens
 * the tag editor instead of finishing. The editor's answer comes back through onRequestResult
 * under TAG_ADD_REQ, replaces the placeholder and runs notifyChanged again. Search and edit
 * results return through the same method.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookItemDescriptor.BookItemDescriptorFactory;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.ui.pick.AbstractPickPage;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.melvario.db.ClosedDatabaseException;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class TagPickPage extends AbstractPickPage implements BookScreen {

    /**
     * Request names matched against request.name in onRequestResult. The first two have package
     * visibility.
     */
    static final String TAG_SEARCH_REQ = "TagPick.TAG_SEARCH_REQ";
    static final String TAG_ADD_REQ = "TagPick.TAG_ADD_REQ";
    private static final String TAG_EDIT_REQ = "TagPick.TAG_EDIT_REQ";

    @NonNull
    @Override
    public StatefulModel createModel(Uri url) {
        return newModel(url);
    }

    @Override
    public TagPickPresenter createMvcView() {
        // type safe assurance
        return newPresenter();
    }

    @Override
    public void onRequestResult(@NonNull Request request, int result, Intent data) {
        switch (request.name) {
            case TAG_SEARCH_REQ: {
                if (Activity.RESULT_OK == result) {
                    // Only a successful search is applied. Its comma-separated descriptor URLs are
                    // checked and selected, and restoreSelectedTags then finishes the pick.
                    restoreSelectedTags(data.getStringExtra("new_value"));
                }
                break;
            }
            case TAG_EDIT_REQ: {
                // The result code is ignored here: after any edit the fragment reloads its
                // objects.
                final TagPickFragment fragment = (TagPickFragment) getControllerView();
                fragment.refreshObjects();
                break;
            }
            case TAG_ADD_REQ: {
                if (Activity.RESULT_OK != result) {
                    LogUtil.warn(getPageName(), "add tag return cancel", null);
                    // Cancelling the add ends the whole pick as cancelled and passes the editor's
                    // data back.
                    getActivity().setResult(Activity.RESULT_CANCELED, data);
                    jumpToExternalApp();
                    break;
                }
                final String url = data.getStringExtra("new_value");
                final BookItemDescriptor descriptor = BookItemDescriptorFactory.parseDescriptorUrl(url);
                if (null == descriptor) {
                    LogUtil.warn(getPageName(), "add tag return invalid url: " + url, null);
                    UiUtil.showToast(R.string.tip_LocalError_desc);
                    break;
                }
                final TagPickModel model = (TagPickModel) getModel();
                // Iterates over a copy, so that deselecting inside the loop does not change the
                // collection being walked.
                for (final BookItemDescriptor selected : new ArrayList<>(model.getSelected())) {
                    // Drops placeholders of the new tag's class, so the next notifyChanged does
                    // not open the editor for that class again. For example, a selection
                    // {placeholder of class x, object 5} plus new tag x/12 becomes {object 5,
                    // x/12}.
                    if (Long.MAX_VALUE == selected.getId()
                            && ObjectUtils.equalsStrings(selected.getType(), descriptor.getType())) {
                        model.setSelected(selected, false);
                    }
                }
                model.setSelected(descriptor, true);
                // Builds the result again from the updated selection.
                notifyChanged();
                break;
            }
            default:
                super.onRequestResult(request, result, data);
        }
    }

    @Override
    protected String getExitTitle() {
        return getString(R.string.tag_pick_ExitTip_title);
    }

    @Override
    protected String getExitMessage() {
        return getString(R.string.tag_pick_ExitTip_desc);
    }

    @Override
    public long getBookId() {
        return ((TagPickModel) getModel()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return ((TagPickModel) getModel()).getBook();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // The menu is cleared and the title set before the book check. If the book cannot be
        // opened, the method returns true without the base class's menu items.
        toolbar.getMenu().clear();
        toolbar.setTitle(((TagPickModel) getModel()).getTitle());

        boolean bookFine;
        try {
            // Only the call's success matters. getBook throws when the model holds no accessor.
            getBook();
            bookFine = true;
        } catch (Exception e) {
            bookFine = false;
        }
        return bookFine ? super.onCreateToolbarMenu(toolbar) : true;
    }

    @Override
    protected void loadData() {
        final TagPickModel model = (TagPickModel) getModel();
        try {
            final BookAccessor book = getBook();
            final List<YoClass> allClazz = book.getBookConfig().getTable(ClassTableManager.class).getDynamicClasses();
            final List<YoClass> clazz = new ArrayList<>();
            for (final YoClass c : allClazz) {
                // Keeps only the classes the URI's type filter accepts. allClazz still goes
                // unfiltered to loadRecentObjects, which filters again there.
                if (model.acceptsType(c.getCode())) {
                    clazz.add(c);
                }
            }
            model.setTagClazz(clazz);
            // NEW mode shows no recent objects.
            if (PickMode.NEW != model.getPickMode()) {
                loadRecentObjects(book, model, allClazz);
            }
            model.setStatus(Model.LoadState.NORMAL);
        } catch (Exception e) {
            LogUtil.error(getPageName(), "load tag data failed", e);
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    /**
     * Returns the fresh list of every object of the class and caches it in the model. The cached
     * list is dropped first, so a failed query leaves no stale list behind. On a book or
     * closed-database error the model is marked failed and null is returned; other exceptions
     * propagate to the caller.
     */
    List<DynamicObject> loadClazzObjects(@NonNull YoClass clazz) {
        final TagPickModel model = (TagPickModel) getModel();
        final List<DynamicObject> currObjects = model.getClazzObjects(clazz);
        if (null != currObjects) {
            model.setClazzObjects(clazz, null);
        }
        List<DynamicObject> newObjects;
        try {
            final BookAccessor book = getBook();
            final YoObjectHelper helper = book.getBookConfig().getDefinitions();
            newObjects = helper.queryAll(clazz.getCode());
            model.setClazzObjects(clazz, newObjects);
            return newObjects;
        } catch (BookException | ClosedDatabaseException e) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadObjects");
        }
        return null;
    }

    /**
     * Fills the model's recent lists. The first is an overall list queried by the page's filter.
     * Then each accepted class gets its saved tags, topped up to four with the newest objects of
     * that class when fewer are saved.
     */
    private void loadRecentObjects(@NonNull BookAccessor book, @NonNull TagPickModel model,
                                   @NonNull List<YoClass> allClazz) {
        final YoObjectHelper helper = book.getBookConfig().getDefinitions();
        model.setHistoryObjects(TagPickUtil.queryTagsByCategory(model.getOption()));
        final long bookGid = book.getBook().getSequence();
        for (final YoClass clz : allClazz) {
            if (!model.acceptsType(clz.getCode())) {
                continue;
            }
            final List<DynamicObject> held = TagPickUtil.queryTagsByType(bookGid, clz);
            // Four is the target number of recent tags per class.
            if (held.size() < 4) {
                final List<DynamicObject> objects = helper.queryAll(clz.getCode());

                if (CollectionUtils.isEmpty(objects)) {
                    // A class with no objects and fewer than four saved tags gets no history entry
                    // at all.
                    continue;
                }

                // fill up with the most recently added objects of this class
                for (int i = objects.size() - 1, j = held.size(); j < 4 && i >= 0; i--) {
                    final DynamicObject object = objects.get(i);
                    if (held.contains(object)) {
                        continue;
                    }
                    held.add(object);
                    j++;
                }
            }
            model.putHistory(clz, held);
        }
    }

    @NonNull
    public TagPickModel newModel(Uri url) {
        return new TagPickModel(url);
    }

    public TagPickPresenter newPresenter() {
        return new TagPickFragment(this);
    }

    /**
     * Finishes the pick. An unloadable model cancels. A failed book open returns without setting
     * any result. An empty selection returns OK with an empty value. Otherwise each real id
     * becomes an object URL and is recorded in history. For example, objects 3 and 7 give
     * url3,url7.
     */
    @Override
    public void notifyChanged() {
        final TagPickModel model = (TagPickModel) getModel();
        if (!model.isLoadable()) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            jumpToExternalApp();
            return;
        }
        final BookAccessor book;
        try {
            book = getBook();
        } catch (BookException ignored) {
            return;
        }
        final long bookGid = book.getBook().getSequence();
        final ClassManager classManager = book.getRootNode();
        final Intent data = new Intent();

        final StringBuilder value = new StringBuilder();
        final Set<BookItemDescriptor> ids = model.getSelected();
        if (ids.isEmpty()) {
            data.putExtra("new_value", "");
            getActivity().setResult(Activity.RESULT_OK, data);
            jumpToExternalApp();
            return;
        }
        for (final BookItemDescriptor id : ids) {
            // Long.MAX_VALUE marks a placeholder asking for a new tag of id.getType().
            if (Long.MAX_VALUE != id.getId()) {
                final String objectUrl = UrlUtil.buildObjectUrl(bookGid, id.getType(), id.getId());
                if (ObjectUtils.isEmpty(objectUrl)) {
                    continue;
                }
                value.append(objectUrl);

                // findObject may return null for an id the model never loaded; recordHistory
                // ignores null.
                recordHistory(model.findObject(id));
                value.append(",");
                continue;
            }
            // an id of Long.MAX_VALUE asks for a new tag of that class
            final YoClass clazz = classManager.findClass(new String[]{id.getType()});
            if (null == clazz) {
                // A placeholder whose class is unknown is skipped.
                continue;
            }
            // The first usable placeholder stops the loop. URLs built before it are discarded, but
            // their history has already been recorded. The pick resumes in onRequestResult.
            startAddTag(clazz);
            return;
        }
        if (value.length() > 0) {
            // Removes the trailing comma.
            data.putExtra("new_value", value.substring(0, value.length() - ",".length()));
        } else {
            data.putExtra("new_value", "");
        }
        getActivity().setResult(Activity.RESULT_OK, data);
        jumpToExternalApp();
    }

    /* pkg */ void startAddTag(@NonNull YoClass clazz) {
        TagUtils.startEditActivity(this, ((TagPickModel) getModel()).getBookId(), ((TagPickModel) getModel()).getOwnerUrl(),
                clazz, getRequestCode(TAG_ADD_REQ));
    }

    /* pkg */ boolean openTagEditor(@NonNull final DynamicObject object) {
        recordHistory(object);

        final String path;
        final String action;
        final TagPickModel model = (TagPickModel) getModel();
        if (PickMode.VIEW == model.getPickMode()) {
            path = "tag_view";
            action = Intent.ACTION_VIEW;
        } else {
            path = "tag_edit";
            action = Intent.ACTION_EDIT;
        }
        final Uri uri = new UrlBuilder("yomemory", "ui").setPath(path)
                .addParam("book", model.getBookId())
                .addParam("class", object.getObject().getEntity().getCode())
                .addParam("id", String.valueOf(object.getObject().getId()))
                .toUri();
        final Intent intent = new Intent(action);
        intent.setData(uri);
        if (PickMode.VIEW == model.getPickMode()) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, getRequestCode(TAG_EDIT_REQ));
        }
        return true;
    }

    /* pkg */ boolean showRemoveMenu(@NonNull final DynamicObject object, @NonNull View view) {
        UiUtil.showPopupMenu(this.getHostActivity(), view, R.menu.tag_remove_menu,
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_remove: {
                                removeTag(object);
                            }
                            break;
                            default:
                                break;
                        }
                        return true;
                    }
                }
        );
        return true;
    }

    private void removeTag(DynamicObject object) {
        // Removes the tag from history before deleting the object itself. getBook is not guarded
        // here, so a book that fails to open throws.
        forgetHistory(object);
        getBook().getBookConfig().getDefinitions().deleteObject(object);
    }

    /**
     * Selects each comma-separated descriptor URL whose object can still be loaded by type,
     * sequence and id. Each such object is recorded in history. Entries that fail to parse or are
     * missing are skipped. notifyChanged then finishes the pick with the combined selection.
     */
    private void restoreSelectedTags(@NonNull String tags) {
        final BookAccessor book;
        try {
            book = getBook();
        } catch (BookException e) {
            LogUtil.error(getPageName(), "open book for save selected tag failed: " + tags, e);
            return;
        }
        for (final String url : tags.split(",")) {
            final BookItemDescriptor descriptor = BookItemDescriptorFactory.parseDescriptorUrl(url);
            if (null == descriptor) {
                continue;
            }
            final YoObjectHelper helper = book.getBookConfig().getDefinitions();
            final DynamicObject object = helper.loadObjectByColumn(descriptor.getType(), descriptor.getSequence(), descriptor.getId());
            if (null == object) {
                LogUtil.warn(getPageName(), "query selected tag failed: " + url, null);
                continue;
            }
            ((TagPickModel) getModel()).setSelected(descriptor, true);
            recordHistory(object);
        }
        notifyChanged();
    }

    private void recordHistory(DynamicObject object) {
        if (null == object) {
            return;
        }
        // Saves the object as a recent tag under the page's filter, which holds the book id and
        // accepted types.
        TagPickUtil.saveTag(((TagPickModel) getModel()).getOption(), object);
    }

    private void forgetHistory(DynamicObject object) {
        if (null == object) {
            return;
        }
        TagPickUtil.deleteTag(object);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "TagPick";
    }
}
