/*
 * Turns an EnumDefine into a runtime enum type: each attribute spec becomes an attribute
 * definition owned by the enum's code, and each entry of the item map becomes an EnumItem, kept in
 * definition order. Every instance reports the descriptor class "enum". ClassManager.accept builds
 * these and indexes them by code for findEnum and findEnumItem.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * YoEnum<br>
 */
public class EnumClass extends AbstractDefine {

    /**
     * Description copied from the define.
     */
    private final String desc;
    /**
     * The LinkedHashMap keeps items in the order the define listed them and maps item code to
     * item.
     */
    private final LinkedHashMap<String, EnumItem> items;

    private EnumClass(@NonNull final String code, @NonNull final String name, final String desc,
                      @Nullable final Collection<AttributeDefinition> attributes,
                      @NonNull final LinkedHashMap<String, EnumItem> items) {
        // The anonymous descriptor gives every enum the class name "enum", while the code and name
        // come from the define.
        super(new TypeDescriptor.AbstractTypeDescriptor(code, name) {
            @Override
            @NonNull
            public String getClazz() {
                return "enum";
            }
        }, attributes);
        this.desc = desc;
        this.items = items;
    }

    public static EnumClass fromDefine(@NonNull final EnumDefine d) {
        final String clazz = d.getCode();
        final Map<String, AttributeSpec> specs = d.getAttributeMap();
        final List<AttributeDefinition> attrs = new ArrayList<>();
        // Each spec becomes an attribute owned by the enum's code, in the order of the define's
        // attribute map.
        for (final AttributeSpec spec : specs.values()) {
            final AttributeDefinition attr = new AttributeDefinition(clazz, spec);
            attrs.add(attr);
        }

        final LinkedHashMap<String, EnumItem> items = new LinkedHashMap<>();
        // The define must carry a non-null item map; each entry's key is the item code and its
        // value is that item's field map.
        for (final Map.Entry<String, Map<String, String>> en : d.getItem().entrySet()) {
            final String code = en.getKey();
            final EnumItem item = new EnumItem(clazz, code, en.getValue());
            items.put(code, item);
        }

        return new EnumClass(clazz, d.getName(), d.getDesc(), attrs, items);
    }

    @Nullable
    public EnumItem getItem(final String code) {
        return this.items.get(code);
    }

    /**
     * Returns a live view of the items in definition order and changes nothing.
     */
    public Collection<EnumItem> initAttributes() {
        return this.items.values();
    }
}
