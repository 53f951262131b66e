/*
 * Opens the editor that matches an attribute's value type and reports the chosen value through
 * PlainAttrEditListener. The editors are an enum picker, a single-selection reference picker, a
 * date or date-time dialog, and a text input dialog for integer, real and text values. Each editor
 * is tied to a request code from registerCallback. When a value arrives, the optional
 * AttrValueChecker runs, and the listener is called only if the checker returns no hint. Pickers
 * register under objectAttrKey and dialogs under plainAttrKey. getHint builds the same hint text
 * as editAttr without opening anything.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.TimedKey;
import org.melvario.model.ValueType;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;

/**
 * Edits attributes holding a single value.
 */
public class PlainAttrEditHelper<CTRL extends FragmentController & BookScreen> extends AttrEditHelper<CTRL> {

    /**
     * Optional. When it is null, every returned value is accepted.
     */
    @Nullable
    private final AttrValueChecker validator;
    /**
     * Called with the attribute, the value the editor was opened with, and the new value.
     */
    @NonNull
    private final PlainAttrEditListener callback;

    /**
     * PlainAttrEditHelper constructor.
     *
     * @param controller Controller
     * @param target     Dynamic object
     * @param isNew      Is new
     */
    public PlainAttrEditHelper(@NonNull final CTRL controller, @Nullable final DynamicObject target,
                               final boolean isNew, @Nullable final AttrValueChecker validator,
                               @NonNull final PlainAttrEditListener callback) {
        super(controller, target, isNew);
        this.validator = validator;
        this.callback = callback;
    }

    /**
     * For array and dict attributes, the hint describes the entry type. Returns null for any type
     * other than integer, real or text. Empty limits read as no limit, except the text lower
     * limit, which becomes 0; a non-empty text lower limit must parse as an integer. For example,
     * a text attribute with limits "" and "20" formats its limit hint with 0 and 20.
     */
    @Nullable
    public static String getHint(@NonNull final AttributeMeta attr, @NonNull final Context context) {
        ValueType type = attr.getValueType();
        if (ValueType.ARRAY == type || ValueType.DICT == type) {
            type = attr.getEntryType();
        }
        if (ValueType.INT == type || ValueType.REAL == type || ValueType.TEXT == type) {
            final String l1 = attr.getValueLimit1();
            final String l2 = attr.getValueLimit2();
            // When both limits are empty, the plain hint without a range is used.
            if (ObjectUtils.isEmpty(l1) && ObjectUtils.isEmpty(l2)) {
                return ValueType.INT == type ? context.getString(R.string.tag_attr_edit_IntHint) :
                        (ValueType.REAL == type ? context.getString(R.string.tag_attr_edit_RealHint) :
                                context.getString(R.string.tag_attr_edit_TextHint));
            }
            return ValueType.INT == type ? context.getString(R.string.tag_attr_edit_IntHint_limit,
                    ObjectUtils.isEmpty(l1) ? context.getString(R.string.common_value_no_limit) : l1,
                    ObjectUtils.isEmpty(l2) ? context.getString(R.string.common_value_no_limit) : l2) :
                    (ValueType.REAL == type ? context.getString(R.string.tag_attr_edit_RealHint_limit,
                            ObjectUtils.isEmpty(l1) ? context.getString(R.string.common_value_no_limit) : l1,
                            ObjectUtils.isEmpty(l2) ? context.getString(R.string.common_value_no_limit) : l2) :
                            context.getString(R.string.tag_attr_edit_TextHint_limit,
                                    ObjectUtils.isEmpty(l1) ? 0 : Integer.valueOf(l1),
                                    ObjectUtils.isEmpty(l2) ? context.getString(R.string.common_value_no_limit) : l2));

        } else {
            return null;
        }
    }

    /**
     * value is the current value; it prefills the editor and is passed back as oldValue. Returns
     * null once an editor is shown, or when the controller or its host activity is gone. Returns
     * an unknown-type message when the reference picker cannot be shown or the type has no editor.
     */
    @Nullable
    public Message2 editAttr(@NonNull final AttributeMeta attr, final String value) {
        final CTRL controller = getController();
        if (controller == null) {
            return null;
        }
        final Activity activity = controller.getHostActivity();
        if (activity == null) {
            return null;
        }

        final ValueType type = attr.getValueType();
        if (ValueType.ENUM == type) {
            PickHelper.showEnumPicker(
                    AttributeHelper.TypeLimit.parse(attr.getValueLimit1()),
                    controller,
                    value,
                    registerCallback(controller, attr, value, objectAttrKey)
            );
            return null;
        } else if (ValueType.REFERENCE == type) {
            final PickMode pickMode = PickMode.PICK_ADD;
            // Allows a single selection. The target object is passed only when its id differs from
            // TimedKey.ZERO_ID.
            if (PickHelper.pickFromTypes(
                    attr.getLogicType(),
                    AttributeHelper.TypeLimit.parse(attr.getValueLimit1()),
                    controller,
                    target != null && TimedKey.ZERO_ID.longValue() != target.getObject().getId() ?
                            target : null,
                    value,
                    pickMode,
                    PickModel.SelectionMode.SINGLE,
                    registerCallback(controller, attr, value, objectAttrKey)
            ) == null) {
                // the picker could not be shown
                controller.cancelRequest(objectAttrKey);
                return Message2.ofResIdWithArgs(R.string.tag_attr_unknown_type_hint, attr.getName());
            }
            return null;
        } else if (ValueType.TIME == type) {
            // Date-only attributes get a date dialog and all others a date-time dialog. An empty
            // value starts the dialog at 0, and 0 is also the fallback given to
            // IsoTimeFormats.parseOr.
            final boolean justDate = MimeType.TimeMimeType.DATE.equals(attr.getLogicType());
            if (justDate) {
                UiUtil.showDatePickDialog(
                        controller,
                        activity.getString(R.string.tag_attr_edit_day_hint),
                        ObjectUtils.isEmpty(value) ? 0 : IsoTimeFormats.parseOr(value, 0),
                        registerCallback(controller, attr, value, plainAttrKey)
                );
            } else {
                UiUtil.showDateTimePickDialog(
                        controller,
                        activity.getString(R.string.tag_attr_edit_datetime_hint),
                        ObjectUtils.isEmpty(value) ? 0 : IsoTimeFormats.parseOr(value, 0),
                        registerCallback(controller, attr, value, plainAttrKey)
                );
            }
            return null;
        } else if (ValueType.INT == type || ValueType.REAL == type || ValueType.TEXT == type) {
            // Builds the same hint as getHint, but reads the strings through the controller and
            // the activity.
            final String l1 = attr.getValueLimit1();
            final String l2 = attr.getValueLimit2();
            final String hint;
            if (ObjectUtils.isEmpty(l1) && ObjectUtils.isEmpty(l2)) {
                hint = ValueType.INT == type ? controller.getString(R.string.tag_attr_edit_IntHint) :
                        (ValueType.REAL == type ? controller.getString(R.string.tag_attr_edit_RealHint) :
                                controller.getString(R.string.tag_attr_edit_TextHint));
            } else if (ValueType.INT == type) {
                hint = activity.getString(R.string.tag_attr_edit_IntHint_limit,
                        ObjectUtils.isEmpty(l1) ? controller.getString(R.string.common_value_no_limit) : l1,
                        ObjectUtils.isEmpty(l2) ? controller.getString(R.string.common_value_no_limit) : l2);
            } else if (ValueType.REAL == type) {
                hint = activity.getString(R.string.tag_attr_edit_RealHint_limit,
                        ObjectUtils.isEmpty(l1) ? controller.getString(R.string.common_value_no_limit) : l1,
                        ObjectUtils.isEmpty(l2) ? controller.getString(R.string.common_value_no_limit) : l2);
            } else {
                // The text lower limit is passed as an integer, with 0 when empty, so a
                // non-numeric limit makes Integer.valueOf throw.
                hint = activity.getString(R.string.tag_attr_edit_TextHint_limit,
                        ObjectUtils.isEmpty(l1) ? 0 : Integer.valueOf(l1),
                        ObjectUtils.isEmpty(l2) ? controller.getString(R.string.common_value_no_limit) : l2);
            }

            // The dialog title names the attribute, and the current value prefills the input.
            UiUtil.showTextInputDialog(
                    controller,
                    activity.getString(R.string.tag_attr_edit_title, attr.getName()),
                    value, hint, null,
                    registerCallback(controller, attr, value, plainAttrKey)
            );

            return null;
        }

        // Any value type not handled above, such as ARRAY or DICT, ends here and no editor is
        // shown.
        return Message2.ofResIdWithArgs(R.string.tag_attr_unknown_type_hint, attr.getName());
    }

    /**
     * Registers a result handler under key and returns its request code for the editor to use. The
     * handler captures attr and the original value. A result is dropped without notice when the
     * validator returns a non-empty hint, and the listener's boolean result is not used here.
     */
    private int registerCallback(@NonNull final CTRL controller, @NonNull final AttributeMeta attr,
                                 final String value, final String key) {
        return controller.createRequestCode(
                key,
                new ActivityResultHandler.MainResultHandler() {
                    @Override
                    protected void onValueSelected(@NonNull final String newV) {
                        if (validator == null || ObjectUtils.isEmpty(validator.validate(attr, newV))) {
                            callback.onAttrChanged(attr, value, newV);
                        }
                    }
                }
        );
    }

    @NonNull
    @Override
    public String getName() {
        return PlainAttrEditHelper.class.getSimpleName();
    }

    public interface PlainAttrEditListener {
        boolean onAttrChanged(AttributeMeta attr, String oldValue, String newValue);
    }
}
