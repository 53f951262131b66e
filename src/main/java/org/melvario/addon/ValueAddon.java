/*
 * Base for addons that map one typed value onto their attribute values. writeValue finds or
 * attaches the object's AddonObject under the addon code, then hands it to the subclass's
 * fillValue.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;

/**
 * @param <T> value type.
 */
public abstract class ValueAddon<T> extends BaseAddon {

    protected ValueAddon(@NonNull ClassManager classManager, long id, @NonNull String code, @NonNull String name, String desc, boolean optional, @Nullable AddonDefine config, @NonNull AttributeDefinition... attributes) {
        super(classManager, id, code, name, desc, optional, config, attributes);
    }

    /**
     * Final, so subclasses change only how values are filled. The returned object is the one
     * stored on dynamicObject.
     */
    @NonNull
    public final AddonObject writeValue(@NonNull DynamicObject dynamicObject, @Nullable T o) {
        AddonObject obj = dynamicObject.getAddonObject(getCode());
        if (obj == null) {
            obj = new AddonObject(this);
            dynamicObject.putAddonObject(getCode(), obj);
        }
        this.fillValue(obj, o);
        return obj;
    }

    protected abstract void fillValue(@NonNull AddonObject obj, @Nullable T o);

}
