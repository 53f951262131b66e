/*
 * Presents an addon reference as an editable boolean attribute row. buildAttr turns the addon into
 * a BOOL attribute definition whose code is the addon code and whose key joins the host entity
 * code and the addon code with a dot, defaulting to false. The constructor keeps the reference so
 * holders can read its definition and values.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.util.MimeType;

public class AttrEditItem extends BaseAttrEditItem {

    @NonNull
    private final AddonObject ref;

    public AttrEditItem(@NonNull final DynamicObject host, @NonNull final AddonObject attr) {
        super(AttrEditItem.buildAttr(host, attr.getObject().getEntity()), "");
        ref = attr;
    }

    static AttributeMeta buildAttr(@NonNull final DynamicObject host,
                                   @NonNull final BaseAddon addon)
    {
        final AttributeMeta attributeMeta;
        // Key example: host entity code "book" and addon code "rating" give "book.rating".
        attributeMeta = new AttributeDefinition(addon.getCode(),
                                                host.getObject().getEntity().getCode() + "." + addon.getCode(),
                                                DrawableFactory.resolve(addon.getNameDesc()),
                                                MimeType.UNCERTERN,
                                                ValueType.BOOL,
                                                null,
                                                false,
                                                false,
                                                ValueType.formatValue(ValueType.BOOL, Boolean.valueOf(false)),
                                                null,
                                                null,
                                                null,
                                                null,
                                                1
        );
        return attributeMeta;
    }

    @NonNull
    public BaseAddon getAttrDefinition() {
        // Reads through the stored reference on each call.
        return ref.getObject().getEntity();
    }

    @NonNull
    public AddonObject getAttrRef() {
        return ref;
    }
}
