/*
 * Plain addon that takes its attributes as varargs and adds nothing to BaseAddon. The constructor
 * is protected, so only subclasses and same-package code can create instances.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;

public class SimpleAddon extends BaseAddon {
    protected SimpleAddon(@NonNull ClassManager classManager, long id, @NonNull String code, @NonNull String name, String desc, boolean optional, @Nullable AddonDefine config, @NonNull AttributeDefinition... attributes) {
        super(classManager, id, code, name, desc, optional, config, attributes);
    }
}
