/*
 * Edits single entries of an array-valued attribute of a target object, and saves reference or
 * enum entries into the book. For enum or reference entry types, adding opens a multi-select
 * picker. Other entry types are edited through a PlainAttrEditHelper that launchEditor configures
 * with the entry type. Each edit works on the list JSON text passed in as value: the entry is
 * inserted, replaced or removed in a parsed copy, and both the old and the new list text go to the
 * ArrayEditListener, which decides what to persist. Picker and dialog results arrive later through
 * request codes created on the controller, so the listener is called after the method has
 * returned.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.util.Arrays;
import java.util.List;

import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.TimedKey;
import org.melvario.model.ValueType;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Edits the entries of array attributes.
 */
public class ArrayAttrEditHelper<CTRL extends FragmentController & BookScreen> extends AttrEditHelper<CTRL> {

    /**
     * Receives the old and new list JSON for every completed add, update or remove. This class
     * never writes the list back itself.
     */
    private final ArrayEditListener listener;

    /**
     * Unlike the base class, this constructor requires a non-null target, which is handed on to
     * the nested plain editors and pickers.
     */
    public ArrayAttrEditHelper(@NonNull final CTRL controller, @NonNull final DynamicObject target,
                               final boolean isNew, @NonNull final ArrayEditListener listener) {
        super(controller, target, isNew);
        this.listener = listener;
    }

    /**
     * Stores value as the attribute of object inside one book transaction. When objectKey resolves
     * to an object in the book, it also adds a relation from object to that object. Returns null
     * on success, and also when the entry type is neither reference nor enum, in which case
     * nothing is written. Any failure returns a save-error message naming the attribute.
     */
    @Nullable
    public static <CTRL extends FragmentController & BookScreen> Message2 saveEntry(
            @NonNull final CTRL controller, @NonNull final DynamicObject object, @NonNull final AttributeMeta attr,
            @NonNull final String value, @NonNull final String objectKey) {
        final ValueType type = attr.getEntryType();
        if (ValueType.REFERENCE != type && ValueType.ENUM != type) {
            return null;
        }

        final BookContext book;
        // Any exception while reaching the book configuration is reported as a save error instead
        // of being thrown.
        try {
            //noinspection ConstantConditions
            book = ((BookScreen) controller).getBook().getBookConfig();
        } catch (final Exception e) {
            LogUtil.debug(controller.getName(), "save tag attribute failed", e);
            return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
        }
        // The lookup runs before the transaction opens. A null result means only the attribute is
        // saved and no relation is added.
        final MutableObject.MutableObjectHolder target = book.findTyped(objectKey);

        // markTransactionSuccessful is reached only when both writes succeed. Every early return
        // skips it, while the finally block still ends the transaction.
        book.startTransaction();
        try {
            //noinspection unchecked
            if (!book.getCache().setAttribute(object, attr, value)) {
                LogUtil.error(controller.getName(), new DatabaseException("save obj-tag attribute failed", null));
                return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
            }
            boolean succ;
            // With no relation target, the attribute write alone counts as success.
            if (target == null) {
                succ = true;
            } else {
                //noinspection unchecked
                succ = book.getTable(ObjectRelationTableManager.class).addRelationByRef(object, target, "");
            }
            if (!succ) {
                return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
            }
            book.markTransactionSuccessful();
        } catch (final BookException | DatabaseException e) {
            LogUtil.debug(controller.getName(), "save tag attribute failed", e);
            return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
        } finally {
            book.endTransaction();
        }
        return null;
    }

    /**
     * value is the current list JSON and may be null; it is passed to the listener as an empty
     * string in that case. index is the insert position, and a negative index means append.
     * Returns null when the controller is gone or once a picker or editor has been started.
     * Returns an unknown-type message when the picker cannot be shown or the entry type has no
     * editor.
     */
    @Nullable
    public Message2 addEntry(@NonNull final AttributeMeta attr, @Nullable final String value, final int index) {
        final CTRL controller = getController();
        if (controller == null) {
            return null;
        }

        final ValueType type = attr.getEntryType();
        if (ValueType.ENUM == type || ValueType.REFERENCE == type) {
            final PickMode pickMode = ValueType.ENUM == type ? PickMode.PICK_ONLY : PickMode.PICK_ADD;
            // The current entries are given to the picker as comma-joined text; for example, a
            // list holding a and b becomes "a,b".
            final String currList = ObjectUtils.Joiner.join(",", TagUtils.ListJson.parseList(value));
            // The target is passed to the picker only when it is set and its object id differs
            // from TimedKey.ZERO_ID.
            if (PickHelper.pickFromTypes(
                    attr.getLogicType(),
                    AttributeHelper.TypeLimit.parse(attr.getValueLimit1()),
                    controller,
                    this.target != null && TimedKey.ZERO_ID.longValue() != target.getObject().getId() ?
                            this.target : null,
                    currList,
                    pickMode,
                    PickModel.SelectionMode.MULTI,
                    controller.createRequestCode(objectAttrKey, new ActivityResultHandler.MainResultHandler() {
                        @Override
                        protected void onValueSelected(@NonNull final String list) {
                            // The picker result replaces the whole list: the comma-separated
                            // selection is split and re-encoded as list JSON, so index is
                            // forwarded but does not decide placement. An empty selection splits
                            // into a one-element list holding an empty string.
                            final String newList = TagUtils.ListJson.toJson(Arrays.asList(list.split(",")));
                            listener.onAdd(attr, value == null ? "" : value, newList, index);
                        }
                    })
            ) == null) {
                // the picker could not be shown
                controller.cancelRequest(objectAttrKey);
                return Message2.ofResIdWithArgs(R.string.tag_attr_unknown_type_hint, attr.getName());
            }
            return null;
        }

        // Any other entry type goes to a plain editor whose listener splices the entered text into
        // the list captured at call time.
        return launchEditor(attr,
                new PlainAttrEditHelper<>(controller, target, isNew, null,
                        new PlainAttrEditHelper.PlainAttrEditListener() {
                            @Override
                            public boolean onAttrChanged(AttributeMeta entryAttr, String oldValue, final String newValue) {
                                final List<String> list = TagUtils.ListJson.parseList(value);
                                // A negative index appends. Otherwise the new entry goes in before
                                // the current occupant; for example, index 0 on [x, y] gives [new,
                                // x, y]. A non-negative index must be at most the list size, or
                                // List.add throws.
                                if (index < 0) {
                                    list.add(list.size(), newValue);
                                } else {
                                    list.add(index, newValue);
                                }
                                return listener.onAdd(attr, value == null ? "" : value,
                                        TagUtils.ListJson.toJson(list), index);
                            }
                        }));
    }

    /**
     * Replaces the entry at index in the list JSON value with the edited text. The listener gets
     * the list as it was when the edit started.
     */
    @Nullable
    public Message2 updateEntry(@NonNull final AttributeMeta attr, @NonNull final String value, final int index) {
        final CTRL controller = getController();
        if (controller == null) {
            return null;
        }

        return launchEditor(attr,
                new PlainAttrEditHelper<>(controller, target, isNew, null,
                        new PlainAttrEditHelper.PlainAttrEditListener() {
                            @Override
                            public boolean onAttrChanged(AttributeMeta entryAttr, String oldValue, final String newValue) {
                                final List<String> list = TagUtils.ListJson.parseList(value);
                                // index must lie within the list, or List.set throws.
                                list.set(index, newValue);
                                return listener.onUpdate(attr, value,
                                        TagUtils.ListJson.toJson(list), index, oldValue, newValue);
                            }
                        }));
    }

    /**
     * Asks for confirmation first. The entry is removed only when the dialog result is RESULT_OK.
     */
    @Nullable
    public void removeEntry(@NonNull final AttributeMeta attr, @Nullable final String value, final int index) {
        final CTRL controller = getController();

        if (controller == null) {
            return;
        }

        // The request key combines the controller name, attribute code, index and list text, so
        // removal requests for different entries use different keys.
        UiUtil.showYesNoDialog(controller,
                Message2.ofResId(R.string.tag_attr_edit_remove_array_item_title),
                Message2.ofResIdWithArgs(R.string.tag_attr_edit_remove_array_item_msg, attr.getName()),
                controller.createRequestCode(
                        controller.getName() + ".removeArrayItem#" + attr.getCode() + "@" + index + ":" + value,
                        new ActivityResultCallback.MainThreadResultCallback() {
                            @Override
                            public void onActivityResult(final int rc, @Nullable final Intent data) {
                                if (Activity.RESULT_OK != rc) {
                                    return;
                                }
                                // The removed value is read from the list captured when the dialog
                                // opened, before removeAt builds the new list text.
                                final String oldValue = TagUtils.ListJson.parseList(value).get(index);
                                final String newList = TagUtils.ListJson.removeAt(value, index);
                                listener.onRemove(attr, value, newList, index, oldValue);
                            }
                        }));
    }

    /**
     * Builds an AttributeSpec from the array attribute with its value type set to the entry type,
     * so the plain editor dispatches on the entry type; for example, a text array is edited in a
     * text input dialog. A missing entry type is logged and treated as TEXT.
     */
    private Message2 launchEditor(@NonNull final AttributeMeta attr,
                                  @NonNull final PlainAttrEditHelper<CTRL> plainEditor) {
        ValueType type = attr.getEntryType();
        if (type == null) {
            LogUtil.warn("ArrayAttrEditHelper", "array entry value type not assigned",
                    new RuntimeException("array entry value type not assigned"));
            type = ValueType.TEXT;
        }
        // edit the entry as a plain attribute of the entry type
        final AttributeSpec spec = new AttributeSpec(attr);
        spec.setValueType(type);

        // The editor opens with a null current value, so the oldValue its listener receives is
        // null as well.
        return plainEditor.editAttr(spec, null);
    }

    /**
     * Every callback receives the attribute, the list JSON before and after the change, and the
     * entry index. Update and remove also receive the affected entry values.
     */
    public interface ArrayEditListener {
        boolean onAdd(@NonNull AttributeMeta attr, @NonNull String oldList, String newList, int index);

        boolean onRemove(AttributeMeta attr, String oldList, String newList, int index, String oldValue);

        boolean onUpdate(@NonNull AttributeMeta attr, @NonNull String oldList, String newList, int index, String oldValue, String newValue);
    }

    @NonNull
    @Override
    public String getName() {
        return ArrayAttrEditHelper.class.getSimpleName();
    }
}
