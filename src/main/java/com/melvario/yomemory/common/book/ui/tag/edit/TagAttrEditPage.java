/*
 * Edits the attributes and addons of one tag object. A new object is saved only on submit, while
 * an existing one has each change written to the store at once. loadData loads an existing object
 * and then creates the editing helpers, whose listeners send each edit into saveAttr or
 * saveArrayItem; these record a row error or update the object and, for an existing object, the
 * store. finishAttrEdit then refreshes the toolbar and posts a TagAttributeUpdate on the event
 * bus, and the subscriber reloads a changed attribute from the store when an update for the same
 * object arrives. submit validates a new object in full, saves it and returns its URL as the
 * activity result.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.TrackAddon;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;
import com.melvario.yomemory.common.book.ui.tag.detail.TagObjectPage;
import com.melvario.yomemory.common.book.ui.tag.action.TagAttributeUpdate;
import com.melvario.yomemory.common.util.UrlUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.ObjectKey;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public class TagAttrEditPage extends TagObjectPage<TagEditFragment, TagAttrEditPresenter>
        implements Marker2 {

    @Override
    @NonNull
    public TagEditFragment createModel(Uri arg) {
        return createState(arg);
    }

    @Override
    public TagAttrEditPresenter createMvcView() {
        return newController();
    }

    /**
     * Each is created on the first call of its getter and kept for the page's life, and each
     * captures the object and new-mode flag that the model holds at that moment.
     */
    private volatile PlainAttrEditHelper<TagAttrEditPage> attrEditor;
    private volatile ArrayAttrEditHelper<TagAttrEditPage> arrayEditor;
    private volatile DictAttrEditHelper<TagAttrEditPage> listEditor;
    private volatile AddonEditHelper<TagAttrEditPage> addonHelper;

    private final AttrValidator validator = new AttrValidator();
    /**
     * Registered only between onStart and onStop, so updates posted while the page is stopped are
     * not seen.
     */
    private final AttrEditSubscriber subscriber = new AttrEditSubscriber(this);

    /**
     * In new mode the object already comes from the URI-built model, so no lookup happens. For an
     * existing object, a missing row sets LOAD_FAILED_LOCAL and returns before any helper exists.
     */
    @Override
    protected void loadData() {
        final TagEditFragment state = getModel();
        final BookContext book = getBook().getBookConfig();
        if (!state.isNewMode()) {
            final DynamicObject object = book.getCache().loadObjectById(state.getClazzCode(), state.getId());
            if (object == null) {
                state.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                notifyChange("loadData().getObjectById");
                return;
            }
            state.setObject(object);
            final TagDetailLoader loader = new TagDetailLoader();
            loader.loadAlbum(state);
        }

        // The helpers must be built after setObject because each keeps the object returned at
        // creation. The addon helper is still created lazily on first use.
        getAttrEditor();

        getArrayEditor();
        getListEditor();

        state.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Sets the base title and sends the done item to submit; any other item is left unhandled.
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(R.string.tag_add_PageTitle);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_done: {
                        submit();
                        return true;
                    }
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Runs on the main thread and reinflates the done menu from scratch so repeated calls don't
     * stack items. The title shows the class name and, for an existing object, the object's
     * attribute title as well.
     */
    void rebuildToolbar() {
        UiUtil.runOnThread(getName() + ".rebuildToolbar()", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {// in ui thread
                Toolbar toolbar = getToolbar();
                if (toolbar == null) return;
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.common_done_menu);
                final TagEditFragment state = getModel();
                if (state.isNewMode()) {
                    toolbar.setTitle(getString(R.string.tag_add_PageTitle_pattern,
                            DrawableFactory.resolve(state.getObject().getObject().getEntity().getNameDesc())));
                    return;
                }

                final DynamicObject object = state.getObject();
                toolbar.setTitle(getString(R.string.tag_edit_PageTitle_pattern,
                        DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()),
                        AttributeHelper.getTitle(getContext(), object)));
                if (!state.isLoadable()) return;

            }
        });
    }

    @NonNull
    public TagEditFragment createState(Uri uri) {
        return TagEditFragment.create(uri, TagCache.forController(this));
    }

    /**
     * In new mode, while the status is NEED_LOAD or NORMAL, each collected attribute is validated
     * against the object's current value. Its error, or null when valid, is stored so missing
     * required values show before the user touches a row. This runs before super.onContentReady.
     */
    @Override
    public void onContentReady() {
        TagEditFragment state = getModel();
        if (state.isNewMode() && (Model.LoadState.NEED_LOAD == state.getStatus()
                || Model.LoadState.NORMAL == state.getStatus())) {
            final DynamicObject object = state.getObject();

            final List<AttributeMeta> attributes = new ArrayList<>();
            TagUtils.collectAttributes(object,
                    attributes, new ArrayList());
            for (AttributeMeta attribute : attributes) {
                final String value = object.getAttribute(attribute);
                state.setAttrError(attribute,
                        validator.validate(attribute, value));
            }
        }

        super.onContentReady();
    }

    public TagAttrEditPresenter newController() {
        return new TagAttrEditPresenter(this);
    }

    /**
     * Returns true when the edit is kept. A non-null error is recorded on the row and nothing else
     * changes. Otherwise the value goes on the in-memory object first, then the Time/Track sync
     * below runs, then an existing object is saved through AttrEditHelper.saveAttr. A returned
     * message becomes the row error and the method returns false.
     */
    boolean saveAttr(boolean needUpdate, @NonNull AttributeMeta attr,
                     String value, @Nullable String error) {
        final TagEditFragment state = getModel();
        if (error != null) {
            state.setAttrError(attr, error);
            state.markChanged(1);
            notifyChange("onAttrEdit");
            return false;
        }

        // update local value
        final DynamicObject rs = state.getObject();
        rs.setAttribute(attr.getCode(), value);

        final YoClass clazz = rs.getObject().getEntity();

        // Runs only when the class has both a Time and a Track addon, the edited attribute belongs
        // to the Time addon and its logic type is DATE. The Track addon is created on the object
        // if absent and its range is set from the time read off the object; for example, a time of
        // 1000 gives the range 1000 to 86401000. An existing object saves that addon at once, and
        // a failure becomes the row error.
        final TimeAddon addonTime = (TimeAddon) clazz.findAddon("Time");
        final TrackAddon addonTrack = (TrackAddon) clazz.findAddon("Track");
        if (null != addonTime && null != addonTrack
                && null != addonTime.findAttribute(clazz.findAttribute(attr.getCode()).getCode())
                && MimeType.TimeMimeType.DATE.equals(attr.getLogicType())) {
            final Long date = addonTime.readTime(rs);
            AddonObject addon = rs.getAddonObject(addonTrack.getCode());
            if (null == addon) {
                addon = new AddonObject(addonTrack);
                rs.putAddonObject(addon);
            }
            addonTrack.setTimeRange(addon, date.longValue(), date.longValue() + 86400000L);
            if (!state.isNewMode() &&
                    !getBook().getBookConfig().getCache().saveAddon(rs, addon)) {
                state.setAttrError(attr, DrawableFactory
                        .resolve(Message2.ofResIdWithArgs(
                                R.string.tag_attr_edit_save_error_hint,
                                attr.getName())));
                state.markChanged(1);
                notifyChange("onAttrEdit().saveAddon");
                return false;
            }
        }

        if (!state.isNewMode()) {
            final Message2 message = AttrEditHelper.saveAttr(this, rs, attr, value);
            if (message != null) {
                state.setAttrError(attr, DrawableFactory
                        .resolve(message));
                state.markChanged(1);
                notifyChange("saveAddon().AttrEditHelper.saveValue");
                return false;
            }
        }

        finishAttrEdit(needUpdate, rs, attr, value);
        return true;
    }

    /**
     * Used for array removals. It stores the value with setValue rather than setAttribute and, for
     * an existing object, saves it with ArrayAttrEditHelper.saveEntry, which also receives the
     * previous value. Errors are recorded the same way as in saveAttr.
     */
    private boolean saveArrayItem(boolean needUpdate, @NonNull AttributeMeta attr,
                                  @NonNull String value, int index, String oldValue) {
        final TagEditFragment state = getModel();
        // update local value
        final DynamicObject rs = state.getObject();
        rs.setValue(attr.getCode(), value);

        if (!state.isNewMode()) {
            final Message2 message = ArrayAttrEditHelper.saveEntry(this, rs, attr, value, oldValue);
            if (message != null) {
                state.setAttrError(attr, DrawableFactory
                        .resolve(message));
                state.markChanged(1);
                notifyChange("onArrayItemRemove");
                return false;
            }
        }

        finishAttrEdit(needUpdate, rs, attr, value);
        return true;
    }

    /**
     * Shared tail of a kept edit: clears the row error, rebuilds the toolbar and marks the model
     * changed. An existing object's change is posted as a TagAttributeUpdate, which this page's
     * own subscriber also receives. notifyChange runs only when needUpdate is true, which is why
     * the array remove path notifies by itself.
     */
    private void finishAttrEdit(boolean needUpdate, @NonNull DynamicObject rs,
                                @NonNull AttributeMeta attr, @NonNull String value) {
        final TagEditFragment state = getModel();
        state.setObject(rs);
        state.setAttrError(attr, null);
        rebuildToolbar();
        state.markChanged(1);

        if (!state.isNewMode()) {
            final TagAttributeUpdate rsUpdate
                    = new TagAttributeUpdate<>(state.getObject(), attr, value);
            EventBus.getDefault().post(rsUpdate);
        }

        if (needUpdate)
            notifyChange("afterAttrEditSuccess");
    }

    PlainAttrEditHelper<TagAttrEditPage> getAttrEditor() {
        final TagEditFragment state = getModel();
        if (null == attrEditor) {
            // The listener saves the text argument, not value, with no error, so each change the
            // helper reports goes straight to saveAttr.
            attrEditor = new PlainAttrEditHelper<>(this,
                    state.getObject(),
                    state.isNewMode(), validator,
                    new PlainAttrEditHelper.PlainAttrEditListener() {
                        @Override
                        public boolean onAttrChanged(AttributeMeta attr,
                                                     String value, String text) {
                            return saveAttr(true, attr, text, null);
                        }

                    });
        }
        return attrEditor;
    }

    ArrayAttrEditHelper<TagAttrEditPage> getArrayEditor() {
        if (null == arrayEditor) {
            final TagEditFragment state = getModel();
            final DynamicObject object = state.getObject();
            // Adds and updates store the whole value through saveAttr and notify at once. Removals
            // go through saveArrayItem without notifying, then notify only when the removal was
            // kept.
            arrayEditor = new ArrayAttrEditHelper<>(this,
                    object, state.isNewMode(),
                    new ArrayAttrEditHelper.ArrayEditListener() {
                        @Override
                        public boolean onAdd(@NonNull AttributeMeta attr,
                                             @NonNull String arrayValue,
                                             @NonNull String value, int currentCount) {
                            return saveAttr(true, attr, value, null);
                        }

                        @Override
                        public boolean onUpdate(@NonNull AttributeMeta attr,
                                                @NonNull String arrayValue, @NonNull String value,
                                                int trueIndex, String oldValue, String newValue) {
                            return saveAttr(true, attr, value, null);
                        }

                        @Override
                        public boolean onRemove(@NonNull AttributeMeta attr,
                                                String arrayValue, String value,
                                                int currentCount, String newValue) {
                            final boolean saved = saveArrayItem(false,
                                    attr, value, currentCount, newValue);
                            if (saved) notifyChange("onArrayItemRemove");
                            return saved;
                        }
                    });
        }
        return arrayEditor;
    }

    DictAttrEditHelper<TagAttrEditPage> getListEditor() {
        if (null == listEditor) {
            final TagEditFragment state = getModel();
            final DynamicObject object = state.getObject();
            listEditor = new DictAttrEditHelper<>(this, object, state.isNewMode(),
                    new DictAttrEditHelper.DictAttrEditListener() {
                    });
        }
        return listEditor;
    }

    /**
     * deferSave follows new mode. A new object's addon edits stay in memory until submit saves the
     * whole object, while an existing object's are written to the store straight away.
     */
    AddonEditHelper<TagAttrEditPage> getAddonHelper() {
        if (null == addonHelper) {
            addonHelper = new AddonEditHelper<>(this, getModel().getObject(),
                    getModel().isNewMode());
        }
        return addonHelper;
    }

    /**
     * An existing object was saved edit by edit, so it goes straight to returning its URL. A new
     * object is checked in order: rows, then each addon, then each class attribute, and only then
     * saved. The first failure shows a snackbar with an edit action and ends the submit without a
     * result.
     */
    private void submit() {
        final TagEditFragment state = getModel();
        final DynamicObject rs = state.getObject();
        if (state.isNewMode()) {
            // the values typed into the rows go into the object first; a row in error saves nothing
            if (!getControllerView().commitRows()) {
                return;
            }
            // Entries whose key names no addon of the class are skipped.
            for (Map.Entry<String, AddonObject> entry :
                    rs.getAddonObjects().entrySet()) {
                final BaseAddon addon = rs.getObject().getEntity().findAddon(entry.getKey());
                if (null == addon) {
                    continue;
                }
                final AddonObject addonObject = entry.getValue();
                // A null entry is a disabled addon, and an optional one is skipped. A required one
                // gets a fresh empty addon put back under the same key, plus a snackbar whose
                // action opens it for editing. On the next submit that addon is validated like any
                // other instead of triggering this hint.
                if (null == addonObject) {
                    if (!addon.isOptional()) {
                        final AddonObject a = new AddonObject(addon);
                        rs.putAddonObject(entry.getKey(), a);
                        UiUtil.showSnackBar(this,
                                Message2.ofResIdWithArgs(
                                        R.string.tag_attr_empty_hint,
                                        addon.getDesc()),
                                Message2.ofResId(R.string.menu_edit),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setListener(a);
                                    }
                                });
                        return;
                    }
                    continue;
                }
                for (AttributeDefinition attr : addon.getAttributes()) {
                    // Each attribute of a present addon is checked with validateValue; the first
                    // failure's snackbar names the attribute and the message.
                    final String message = validator.validateValue(rs, addonObject, attr);
                    if (!ObjectUtils.isEmpty(message)) {
                        final String value = addonObject.getValue(attr);
                        UiUtil.showSnackBar(this,
                                Message2.ofResIdWithArgs(
                                        R.string.tag_attr_edit_error_hint,
                                        attr.getName(),
                                        message),
                                Message2.ofResId(R.string.menu_edit),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onAttrChanged(addonObject, attr, value);
                                    }
                                });
                        return;
                    }
                }
            }

            // the id attributes are filled by the store when it saves the object
            for (AttributeDefinition attr : rs.getObject().getEntity().getAttributes()) {
                // Each class attribute is checked with validate on the object's current value. The
                // snackbar action reopens the plain editor on that attribute, passing a null value
                // through toStringSafe.
                final String value = rs.getAttribute(attr);
                final String message = validator.validate(attr, value);
                if (!ObjectUtils.isEmpty(message)) {
                    UiUtil.showSnackBar(this,
                            Message2.ofResIdWithArgs(
                                    R.string.tag_attr_edit_error_hint,
                                    attr.getName(),
                                    message
                            ), Message2.ofResId(R.string.menu_edit),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getAttrEditor().editAttr(attr, ObjectUtils.toStringSafe(value));
                                }
                            });
                    return;
                }
            }
            // If the store rejects the object, a toast shows and the page stays open with no
            // result.
            if (!getBook().getBookConfig().getCache().saveObject(rs)) {
                UiUtil.showToast(R.string.tip_LocalError_desc);
                return;
            }
        }
        final Intent intent = new Intent();
        // Both modes return the object's URL, built from the encrypted book and the object, under
        // new_value before leaving through jumpToExternalApp.
        intent.putExtra("new_value",
                UrlUtil.buildObjectUrl(state.getEncryptedBook(), rs));
        getActivity().setResult(Activity.RESULT_OK, intent);
        jumpToExternalApp();
    }

    void applyAddon(@NonNull BaseAddon addon, boolean initial) {
        getAddonHelper().applyAddon(addon, initial);
    }

    void setListener(AddonObject addonObject) {
        getAddonHelper().editAddon(addonObject);
    }

    private void onAttrChanged(AddonObject addonObject,
                               AttributeDefinition attr, String value) {
    }

    @Override
    @NonNull
    public String getPageName() {
        return "TagAttrEdit";
    }

    /**
     * Returns null for a valid value and a readable message otherwise. An empty value fails when
     * the attribute is unique or not nullable, and a non-empty unique value that the store reports
     * as a duplicate goes to checkDuplicate.
     */
    class AttrValidator implements AttrEditHelper.AttrValueChecker {

        @Override
        public String validate(AttributeMeta attr, String value) {
            final BookAccessor book = getBook();
            if (ObjectUtils.isEmpty(value)
                    && (attr.isUnique() || !attr.isAllowNull())) {
                return getResources().getString(R.string.tag_attr_empty_hint, attr.getName());
            } else if (attr.isUnique()
                    && book.getBookConfig().getCache().isDuplicate(attr, value)) {
                return checkDuplicate(attr, value);
            }
            return null;
        }

        /**
         * For an existing object whose attribute still holds the same value, as isAttrUnchanged
         * reports, no error is returned. For example, editing an object whose unique name is abc
         * and leaving it abc passes, while a new object named abc fails.
         */
        private String checkDuplicate(AttributeMeta attr, String value) {
            final TagEditFragment state = getModel();
            if (!state.isNewMode() && state.isAttrUnchanged(attr, value)) {
                return null;
            }
            return getResources().getString(R.string.tag_attr_edit_duplicate_hint);
        }

        /**
         * Used for addon attributes. Nullable attributes pass without reading the value, so only
         * non-nullable ones reach the empty check, where an empty value always fails. A non-empty
         * unique value gets the same duplicate handling as in validate.
         */
        @Nullable
        public String validateValue(@NonNull DynamicObject object,
                                    @NonNull AddonObject addonObject,
                                    @NonNull AttributeDefinition attr) {
            if (attr.isAllowNull()) {
                return null;
            }

            final String value = addonObject.getValue(attr);
            if (ObjectUtils.isEmpty(value)) {
                if (attr.isUnique()
                        || !attr.isAllowNull()) {
                    return getResources()
                            .getString(R.string.tag_attr_empty_hint, attr.getName());
                }
            } else if (attr.isUnique()
                    && getBook().getBookConfig().getCache().isDuplicate(attr, value)) {
                return checkDuplicate(attr, value);
            }
            return null;
        }
    }

    /**
     * Static and holding only a weak reference, so the event bus registration does not keep the
     * page alive.
     */
    private static class AttrEditSubscriber {
        private WeakReference<TagAttrEditPage> pageRef;

        AttrEditSubscriber(TagAttrEditPage page) {
            this.pageRef = new WeakReference<>(page);
        }

        @Nullable
        public TagAttrEditPage getPage() {
            return pageRef.get();
        }

        /**
         * Reacts to attribute updates for this page's object, including ones this page posted.
         * When the in-memory attribute already equals the new value nothing happens. Otherwise the
         * object is reloaded from the store, only that attribute's stored value is copied over,
         * and the model is marked changed and notified. A missing object is logged and leaves the
         * model untouched.
         */
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onTagAttrEditSuccess(@NonNull TagAttributeUpdate<DynamicObject> rsUpdate) {
            final TagAttrEditPage page = getPage();
            if (null == page) return;
            final TagDetailModel state = (TagDetailModel) page.getModel();
            if (rsUpdate.getOwner().equals(state.getObject())) {
                if (ObjectUtils.equalsSafe(state.getObject().getAttribute(rsUpdate.getAttribute()),
                        rsUpdate.getNewValue())) {
                    return;
                }

                final BookAccessor book = page.getBook();
                try {
                    final DynamicObject rs = book.getBookConfig()
                            .getCache().loadObjectById(state.getClazzCode(), state.getId());
                    if (null == rs)
                        throw new BookException();

                    state.getObject()
                            .setValue(rsUpdate.getAttribute().getCode(),
                                    rs.getAttribute(rsUpdate.getAttribute()));
                    // Preloading is skipped when the model's id is ZERO_ID.
                    if (ObjectKey.ZERO_ID.longValue() != state.getId()) {
                        book.getCache().preload(page.getContext(), rs, false);
                    }
                } catch (BookException e) {
                    LogUtil.error(page.getName(), "query tag failed, type="
                            + state.getClazzCode() + ", id=" + state.getId(), e);
                    return;
                }
                state.markChanged(1);
                page.notifyChange("onTagAttrEditSuccess");
            }
        }
    }

}
