/*
 * Builds an addon from an AddonDefine. Each attribute spec in the define's map becomes an
 * attribute definition owned by the define's code, and the code, name, description and optional
 * flag are copied over.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeSpec;
import org.melvario.model.ClassManager;

public class DefinedAddon extends BaseAddon {
    public DefinedAddon(@NonNull ClassManager classManager, long id, @NonNull String code, @NonNull String name, String desc, boolean optional, @Nullable AddonDefine config, @NonNull List<AttributeDefinition> attributes) {
        super(classManager, id, code, name, desc, optional, config, attributes);
    }

    public static DefinedAddon fromDefine(@NonNull ClassManager classManager, long id, @NonNull AddonDefine define) {
        List<AttributeDefinition> attributes = new ArrayList<>();
        for (AttributeSpec a : define.getAttributeMap().values()) {
            AttributeDefinition attr = new AttributeDefinition(define.getCode(), a);
            attributes.add(attr);
        }

        // The define is not kept as config, so no code translation applies and reads use the
        // spec-derived codes directly.
        return new DefinedAddon(classManager, id, define.getCode(), define.getName(), define.getDesc(), define.isOptional(), null, attributes);
    }
}
