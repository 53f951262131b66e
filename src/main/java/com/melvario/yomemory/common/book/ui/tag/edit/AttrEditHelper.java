package com.melvario.yomemory.common.book.ui.tag.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.exception.BookException;

import java.lang.ref.WeakReference;

import org.melvario.db.DatabaseException;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

/**
 * Base of the attribute edit helpers.
 */
public abstract class AttrEditHelper<CTRL extends FragmentController & BookScreen> implements Named {

    /**
     * Passed on unchanged to helpers created from this one.
     */
    protected final boolean isNew;

    /**
     * Target object.
     */
    @Nullable
    protected final DynamicObject target;
    /**
     * Request keys derive from the controller name. For a controller named "TagEdit" this is
     * "TagEdit.PLAIN_ATTR_EDIT".
     */
    protected final String plainAttrKey;
    protected final String objectAttrKey;
    /**
     * Held weakly so a pending helper does not keep the controller alive; getController returns
     * null once it is collected.
     */
    private final WeakReference<CTRL> controllerRef;

    /**
     * AttrEditHelper constructor.
     *
     * @param controller Controller
     * @param target     Dynamic object
     * @param isNew      Is new
     */
    public AttrEditHelper(@NonNull final CTRL controller, @Nullable final DynamicObject target, final boolean isNew) {
        this.controllerRef = new WeakReference<>(controller);
        this.target = target;
        this.isNew = isNew;
        this.plainAttrKey = controller.getName() + ".PLAIN_ATTR_EDIT";
        this.objectAttrKey = controller.getName() + ".OBJECT_ATTR_EDIT";
    }

    /**
     * Save plain attribute, may be tag, reference, array entry Attribute.
     *
     * @param controller Controller
     * @param object     Object to save
     * @param attr       Attribute meta
     * @param value      Attribute value
     * @return Message if error occurred
     */
    @Nullable
    public static <CTRL extends FragmentController & BookScreen> Message2 saveAttr(@NonNull final CTRL controller,
                                                                                   @NonNull final DynamicObject object,
                                                                                   @NonNull final AttributeMeta attr,
                                                                                   @Nullable final String value) {
        // A null value is stored in the cache as "", but the in-memory attribute is set to the raw
        // value.
        try {
            //noinspection ConstantConditions
            final BookAccessor book = ((BookScreen) controller).getBook();
            //noinspection unchecked
            if (!book.getBookConfig().getCache().setAttribute(object, attr, value == null ? "" : value)) {
                LogUtil.error(controller.getName(), new DatabaseException("save obj-tag attribute failed: " + attr.getName(), null));
                return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
            }
            // Runs only after the attribute save succeeded.
            book.getCache().preload(controller.getContext(), object, false);
            // The in-memory object is updated last, so a failed save leaves it unchanged.
            object.setAttribute(attr.getCode(), value);
            return null;
        } catch (final BookException | DatabaseException e) {
            LogUtil.error(controller.getName(), new DatabaseException("save obj-tag attribute failed: " + attr.getName(), null));
            return Message2.ofResIdWithArgs(R.string.tag_attr_edit_save_error_hint, attr.getName());
        }
    }

    /**
     * Callers must handle null; every edit method here returns early when the controller is gone.
     */
    @Nullable
    public CTRL getController() {
        return controllerRef.get();
    }

    /**
     * AttrValueChecker
     */
    public interface AttrValueChecker {
        /**
         * Validate value, return error hint if is invalid, and return {@code null} if is valid value.
         *
         * @param attr  Attribute meta
         * @param value New value
         * @return {@code null} if value is valid, or else is invalid with hint message
         */
        @Nullable
        String validate(AttributeMeta attr, String value);
    }
}
