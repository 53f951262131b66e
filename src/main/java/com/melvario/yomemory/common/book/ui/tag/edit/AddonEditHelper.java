/*
 * Drives editing of a tag object's addons through the attribute edit screen and applies each
 * result to the object given at construction. applyAddon either fills a new addon with formatted
 * defaults and starts an edit, or disables the addon; editAddon starts an edit of an addon already
 * present. Each edit registers a result callback on the page under a page-scoped key. A successful
 * result goes to finishEdit, which writes the store unless saving is deferred, then updates the
 * object and posts a model event.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.attr.edit.AttrEditModel;
import com.melvario.yomemory.common.book.ui.attr.edit.AttrEditPage;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;
import com.melvario.yomemory.common.book.ui.tag.detail.TagObjectPage;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Model;
import org.melvario.mvc.Named;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.net.UrlBuilder;
import org.melvario.util.CollectionUtils;

public class AddonEditHelper<CTRL extends TagObjectPage<?, ?>> implements Named {

    /**
     * Weak so the helper does not keep the page alive; each method reads it first and stops when
     * it has been collected.
     */
    private final WeakReference<CTRL> pageRef;

    /**
     * The object that edits are applied to. When null, disabling does nothing and finishEdit drops
     * the edit screen's result, though startEdit still opens the screen.
     */
    protected final DynamicObject object;
    protected final boolean deferSave;

    /**
     * Request keys scoped by page name. For example, a page named TagAttrEdit gives
     * TagAttrEdit.INIT_ADDON here and TagAttrEdit.EDIT_ADDON below, so callbacks for new and
     * existing addons are registered separately.
     */
    private final String initAddonKey;

    private final String editAddonKey;

    public AddonEditHelper(@NonNull CTRL page,
                           @Nullable DynamicObject object, boolean deferSave) {
        this.pageRef = new WeakReference<>(page);
        this.object = object;
        this.deferSave = deferSave;
        this.initAddonKey = page.getName() + ".INIT_ADDON";
        this.editAddonKey = page.getName() + ".EDIT_ADDON";
    }

    @Nullable
    public CTRL getPage() {
        return pageRef.get();
    }

    /**
     * With initial true, every attribute of a new addon object gets the formatted value of its
     * meta and config spec, and the edit screen opens; the object gets nothing until the edit
     * succeeds. With initial false, the addon is disabled.
     */
    void applyAddon(@NonNull BaseAddon addon, boolean initial) {
        CTRL page = getPage();
        if (null == page) return;

        final TagDetailModel state = getPage().getModel();
        if (initial) {
            final AddonDefine addonDefine = addon.getConfig();
            final AddonObject a = new AddonObject(addon);
            for (AttributeMeta attr : addon.getAttributes()) {
                final AttributeSpec spec = addonDefine == null ? null :
                        addonDefine.getAttributeMap().get(attr.getCode());
                a.setValue(attr.getCode(), AttributeHelper.formatValue(attr, spec));
            }
            startEdit(a, initAddonKey);
        } else {
            if (null == object) return;
            // Disabling removes the addon from the store unless saving is deferred, and leaves a
            // null entry under its key. submit treats that null entry as a missing addon.
            if (!deferSave)
                page.getBook().getBookConfig().getCache().removeAddon(object, addon.getCode());
            object.putAddonObject(addon.getCode(), (AddonObject) null);
            state.markChanged(-1);
            // The event name joins page and helper names, e.g.
            // TagAttrEdit.AddonEditHelper.enableAddon.
            page.postModelChange(new Model.BaseEvent(page.getName() +
                    "." + getName() + ".enableAddon"));
        }
    }

    void editAddon(@NonNull AddonObject addonObject) {
        startEdit(addonObject, editAddonKey);
    }

    /**
     * Builds an AttrEditModel from the addon entity's description, its attributes copied as
     * AttributeMeta, the addon's current values and the model's object cache. It encodes that
     * model into the edit screen's URI and starts the screen for a result under the given key; the
     * callback keeps the addon object for finishEdit.
     */
    private void startEdit(@NonNull final AddonObject addonObject, @NonNull String initAddonKey) {
        final CTRL page = getPage();
        if (null == page) return;
        final TagDetailModel state = getPage().getModel();
        final BaseAddon addonObjectObject = addonObject.getObject().getEntity();
        final AttrEditModel model = new AttrEditModel(false,
                state.getBookId(), addonObjectObject.getDesc(),
                CollectionUtils.copyAs(addonObjectObject.getAttributes(), AttributeMeta.class),
                addonObject.getValues(),
                state.objectCache);

        final AttrEditPage view = new AttrEditPage();
        final Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("attr_edit")
                .addParams(view.createModelArguments(page, model))
                .toUri();

        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        page.startActivityForResult(intent,
                page.createRequestCode(initAddonKey, new ActivityResultCallback.MainThreadResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // A cancelled or empty result leaves everything as it was; for an initial
                        // addon this means it never reaches the object.
                        if (Activity.RESULT_OK != resultCode || null == data)
                            return;
                        final Map<String, String> values
                                = (Map<String, String>) data.getSerializableExtra(
                                "object_attr");
                        finishEdit(addonObject, values);
                    }
                }));
    }

    /**
     * The store write comes first; if it fails a toast shows and neither the old addon nor the
     * object changes. On success the old addon also takes the values, so holders of it see the
     * edit, and the newly built addon goes on the object.
     */
    private void finishEdit(@NonNull AddonObject oldAddon, Map<String, String> values) {
        final TagObjectPage page = getPage();
        if (null == page || null == object) return;
        final TagDetailModel state = (TagDetailModel) page.getModel();

        final AddonObject newAddon = new AddonObject(
                oldAddon.getObject().getEntity(), values);
        if (!deferSave && !page.getBook().getBookConfig()
                .getCache().saveAddon(object, newAddon)) {
            UiUtil.showToast(R.string.common_database_error);
            return;
        }

        oldAddon.putValues(values);
        object.putAddonObject(newAddon);
        state.markChanged(-1);
        page.postModelChange(new Model.BaseEvent(page.getName() + "." + getName() + ".onAddonEdit"));
    }

    @Override
    @NonNull
    public String getName() {
        return "AddonEditHelper";
    }

}
