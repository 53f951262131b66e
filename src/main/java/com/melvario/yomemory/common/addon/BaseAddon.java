/*
 * Abstract base for the app's add-ons that adds nothing to SimpleAddon. Its only constructor
 * passes every argument, including the attribute definitions the add-on contributes, straight to
 * the superclass.
 */
package com.melvario.yomemory.common.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.addon.AddonDefine;
import org.melvario.addon.SimpleAddon;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;

public abstract class BaseAddon extends SimpleAddon {
    protected BaseAddon(@NonNull ClassManager classManager, long id, @NonNull String code,
            @NonNull String name, String nameSpace, boolean requireUniqueness, @Nullable AddonDefine config,
            @NonNull AttributeDefinition... attributes) {
        super(classManager, id, code, name, nameSpace, requireUniqueness, config, attributes);
    }
}
