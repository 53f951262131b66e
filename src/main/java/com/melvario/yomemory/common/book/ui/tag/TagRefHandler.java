/*
 * Adds and removes tag references for one target object on a book page. The subscriber methods
 * react to TagClear, TagPlain and TagSingle events by opening the tag search screen, the pick
 * screen or a yes/no dialog, each under a request code named after the controller's page. When the
 * result comes back, handleResult matches the request name and either stores the chosen tags as
 * relation rows or deletes the relation awaiting removal, returning a TagAction that describes the
 * change. Every path first checks that the weakly held controller still exists. The remove
 * confirmation relies on selectedTag, so it only works after requestRemoveTagRef has run.
 */
package com.melvario.yomemory.common.book.ui.tag;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.ui.TaggedObjectPage;
import com.melvario.yomemory.common.book.ui.tag.action.TagAction;
import com.melvario.yomemory.common.book.ui.tag.action.TagArray;
import com.melvario.yomemory.common.book.ui.tag.action.TagArrayList;
import com.melvario.yomemory.common.book.ui.tag.action.TagClear;
import com.melvario.yomemory.common.book.ui.tag.action.TagPlain;
import com.melvario.yomemory.common.book.ui.tag.action.TagRemove;
import com.melvario.yomemory.common.book.ui.tag.action.TagSingle;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.UrlUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.location.LocationSource;
import org.melvario.location.PositionAddon;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TypeDescriptor;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * object-tag reference handler
 *
 * @param <CTRL> controller
 * @param <OBJ>  Object ref
 */
public class TagRefHandler<CTRL extends FragmentController & BookScreen, OBJ extends MutableObjectHolder> {

    /**
     * Object whose tag relations are edited; its key is the first side of every relation row
     * inserted here, and it is passed into each returned TagAction.
     */
    @NonNull
    private final OBJ target;

    /**
     * Request names carry the page name as a prefix, so handleResult only accepts results that
     * belong to this page's requests.
     */
    private final String reqPickTag;
    private final String reqNewTag;
    private final String reqRemoveConfirm;

    /**
     * Held weakly so an open picker or dialog does not keep the controller alive; a cleared
     * reference makes every entry point return early.
     */
    private final WeakReference<CTRL> controllerRef;

    /**
     * DynamicObject awaiting removal confirmation. It is set in requestRemoveTagRef and read by removeTag,
     * which expects it set, and cleared only after a successful removal.
     */
    private DynamicObject selectedTag = null;

    /**
     * Builds the three request names from the page name; for example, page name "note" gives
     * "note.REQ_NEW_TAG", "note.REQ_TAG_PICK" and "note.REQ_TAG_REMOVE_CONFIRM".
     */
    public TagRefHandler(@NonNull final CTRL controller, @NonNull final OBJ target) {
        controllerRef = new WeakReference<>(controller);
        this.target = target;
        reqNewTag = controller.getPageName() + ".REQ_NEW_TAG";
        reqPickTag = controller.getPageName() + ".REQ_TAG_PICK";
        reqRemoveConfirm = controller.getPageName() + ".REQ_TAG_REMOVE_CONFIRM";
    }

    @Nullable
    public CTRL getController() {
        return controllerRef.get();
    }

    /**
     * Opens the search screen in single selection mode and passes the current tags as preselected
     * URLs. It does nothing if the controller or its activity is gone or the model is not a
     * TaggedObjectPage.
     */
    @SuppressWarnings("unchecked")
    @Subscriber(mode = ThreadMode.MAIN)
    public void requestNewTagRef(@NonNull final TagClear event) {
        final CTRL controller = getController();
        if (null == controller) {
            return;
        }
        if (null == controller.getHostActivity()) {
            return;
        }
        final StatefulModel model = controller.getModel();
        if (!TaggedObjectPage.class.isInstance(model)) {
            return;
        }
        final TaggedObjectPage page = (TaggedObjectPage) model;
        final List<DynamicObject> list = page.getObjectTagEntity().getTags();
        final String selected;
        // With no tags the preselection is empty; otherwise the trailing comma is cut off, so tags
        // a and b give "a,b," and then "a,b".
        if (list.isEmpty()) {
            selected = "";
        } else {
            final StringBuilder builder = new StringBuilder();
            for (final DynamicObject t : list) {
                builder.append(UrlUtil.buildObjectUrl(page.getEncryptedBook(), t)).append(",");
            }
            selected = builder.substring(0, builder.length() - 1);
        }
        TagUtils.startSearchActivity(controller, page.getBookId(), target,
                selected, PickModel.SelectionMode.SINGLE, controller.getRequestCode(reqNewTag));
    }

    /**
     * Works like requestNewTagRef but opens the pick screen in PICK_ADD mode under the reqPickTag
     * code, so its result is returned as a TagArrayList.
     */
    @SuppressWarnings("unchecked")
    @Subscriber(mode = ThreadMode.MAIN)
    public void requestPickTagRef(@NonNull final TagPlain event) {
        final CTRL controller = getController();
        if (null == controller) {
            return;
        }
        if (null == controller.getHostActivity()) {
            return;
        }
        final StatefulModel model = controller.getModel();
        if (!TaggedObjectPage.class.isInstance(model)) {
            return;
        }
        final TaggedObjectPage page = (TaggedObjectPage) model;
        final List<DynamicObject> list = page.getObjectTagEntity().getTags();
        final String selected;
        if (list.isEmpty()) {
            selected = "";
        } else {
            final StringBuilder builder = new StringBuilder();
            for (final DynamicObject t : list) {
                builder.append(UrlUtil.buildObjectUrl(page.getEncryptedBook(), t)).append(",");
            }
            selected = builder.substring(0, builder.length() - 1);
        }
        TagUtils.startPickActivity(controller, page.getBookId(), target,
                null, selected, PickModel.SelectionMode.SINGLE, PickMode.PICK_ADD,
                controller.getRequestCode(reqPickTag));

    }

    /**
     * Stores the event's tag before showing the dialog, because the confirmation result arrives
     * later in handleResult and carries no tag of its own.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void requestRemoveTagRef(@NonNull final TagSingle event) {
        final CTRL controller = getController();
        if (null == controller) {
            return;
        }
        if (null == controller.getHostActivity()) {
            return;
        }
        final DynamicObject tag = selectedTag = event.getTag();
        UiUtil.showYesNoDialog(controller, Message2.ofResId(R.string.tag_remove_confirm_title),
                Message2.ofResIdWithArgs(R.string.tag_remove_confirm_desc,
                        DrawableFactory.resolve(tag.getObject().getEntity().
                                getNameDesc())),
                controller.getRequestCode(reqRemoveConfirm));
    }

    /**
     * A cancelled or failed result returns null before any dispatch and leaves selectedTag
     * unchanged. Both pick requests read the "new_value" extra as a comma-separated list of object
     * URLs. A request name that matches none of the three also returns null.
     */
    @Nullable
    public TagAction<OBJ> handleResult(@NonNull final Request request, final int resultCode,
            final Intent intent) {
        if (RESULT_OK != resultCode) {
            return null;
        }
        final CTRL controller = getController();
        if (null == controller) {
            return null;
        }
        final String name = request.name;
        if (reqNewTag.equals(name)) {
            return saveTags(PickMode.NEW, intent.getStringExtra("new_value"));
        } else if (reqPickTag.equals(name)) {
            return saveTags(PickMode.PICK_ADD, intent.getStringExtra("new_value"));
        } else if (reqRemoveConfirm.equals(name)) {
            return removeTag();
        }
        return null;
    }

    /**
     * Resolves each URL through the book context, keeps only DynamicObject matches and collects
     * them through attachTag. It then inserts one relation row from the target to each collected
     * tag and returns the TagAction type that matches pickMode. It returns null if the book cannot
     * be opened or an insert fails.
     */
    @Nullable
    private TagAction<OBJ> saveTags(@NonNull final PickMode pickMode,
            @Nullable final String result) {

        final CTRL controller = getController();
        if (null == controller) {
            return null;
        }
        final BookAccessor accessor;
        try {
            accessor = controller.getBook();
        } catch (BookException | DatabaseException e) {
            LogUtil.debug(controller.getPageName(), "save obj-tag relation failed", e);
            UiUtil.showToast(R.string.common_database_error);
            return null;
        }

        final BookContext bookContext = accessor.getBookConfig();
        final List<DynamicObject> returnList = new ArrayList<>();

        // A null or empty result leaves returnList empty, so no rows are inserted and an empty
        // action is returned. URLs that resolve to nothing or to a non-DynamicObject are skipped
        // without a message.
        if (!ObjectUtils.isEmpty((CharSequence) result)) {
            for (final String url : result.split(",")) {
                final MutableObjectHolder holder = bookContext.findTyped(url);
                if (null != holder && DynamicObject.class.isInstance(holder)) {
                    final DynamicObject tag = (DynamicObject) holder;

                    // A failed attach shows a toast but the loop goes on, so the other tags can
                    // still be linked.
                    if (!attachTag(controller, tag, accessor, returnList)) {
                        LogUtil.debug(controller.getPageName(), "update obj-tag failed", null);
                        UiUtil.showToast(R.string.common_database_error);
                    }
                }
            }
        }

        try {
            ObjectRelationTableManager relationTableManager = accessor.getBookConfig()
                    .getTable(ObjectRelationTableManager.class);

            for (final DynamicObject tag : returnList) {
                // A negative return from insertRelation counts as failure. Rows inserted earlier
                // in this loop are not undone here.
                if (0 > relationTableManager.insertRelation(target.getKey(), tag.getKey(), null)) {
                    throw new DatabaseException("save obj-tag relation failed", null);
                }
            }
        } catch (DatabaseException e) {
            LogUtil.debug(controller.getPageName(), "save obj-tag relation failed", e);

            UiUtil.showToast(R.string.common_database_error);
            return null;
        }

        // handleResult only ever passes NEW or PICK_ADD; any other mode falls through to null.
        if (PickMode.NEW == pickMode) {
            return new TagArray<>(target, returnList);
        } else if (PickMode.PICK_ADD == pickMode) {
            return new TagArrayList<>(target, returnList);
        }
        return null;
    }

    /**
     * If the target is a LocationSource with a usable source, writes that location into the tag's
     * "Position" addon before adding the tag to returnList. A tag entity without that addon is
     * added unchanged. Returns false only when saveAddon fails, and in that case the tag is left
     * out of returnList, so no relation row is created for it.
     */
    private boolean attachTag(@NonNull final CTRL controller, @NonNull final DynamicObject tag,
            @NonNull final BookAccessor accessor, @NonNull final List<DynamicObject> returnList) {
        final YoObjectHelper helper = accessor.getBookConfig().getCache();

        if (LocationSource.class.isInstance(target)) {
            final LocationSource source = (LocationSource) target;
            if (!ProviderLocation.isUnusable(source.getSource())) {
                final PositionAddon positionAddon = (PositionAddon) tag.getObject().getEntity()
                        .findAddon("Position");
                if (null != positionAddon && !helper.saveAddon(tag, positionAddon.writeValue(tag,
                        source.getSource()))) {

                    LogUtil.error(controller.getPageName(), "save object location failed", null);

                    UiUtil.showToast(R.string.common_database_error);
                    return false;
                }
            }
        }
        returnList.add(tag);
        return true;
    }

    /**
     * Deletes the relation between the target and selectedTag by entity and id, then shows an
     * informational dialog naming the target's entity. That dialog has no request code, so it
     * never comes back through handleResult. selectedTag is cleared only on success.
     */
    @Nullable
    private TagAction<OBJ> removeTag() {
        final CTRL controller = getController();
        if (null == controller) {
            return null;
        }
        if (null == controller.getHostActivity()) {
            return null;
        }
        final TypeDescriptor objectEntity = target.getObject().getEntity();
        final long objectId = target.getObject().getId();

        final TagRemove<OBJ> removeAction;
        try {
            // A false return from deleteRelationByIds is turned into a DatabaseException so that
            // it shares the catch block's toast and null result.
            if (!controller.getBook().getBookConfig().getTable(ObjectRelationTableManager.class)
                    .deleteRelationByIds(objectEntity, objectId,
                            selectedTag.getObject().getEntity(), selectedTag.getObject().getId(),
                            null)) {
                throw new DatabaseException("remove object-tag relation failed", null);
            }
            UiUtil.showYesNoDialog(controller, null, Message2.ofResIdWithArgs(R.string.tag_remove_success,
                    DrawableFactory.resolve(objectEntity.getNameDesc())), null);

            removeAction = new TagRemove<>(target, selectedTag);
            selectedTag = null;
        } catch (BookException | DatabaseException e) {
            LogUtil.debug(controller.getPageName(), "remove tag failed", e);
            UiUtil.showToast(R.string.common_database_error);
            return null;
        }
        return removeAction;
    }
}
