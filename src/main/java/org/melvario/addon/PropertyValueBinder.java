/*
 * Builds a map of typed values for the attribute keys in attrTypeMap, read from an AddonObject.
 * For each key it looks for metadata whose code the key's Synonyms contain, first in the addon
 * config's attribute map and then in the addon's own attribute list. It then fetches the value
 * with lookupValue, converts it by the metadata's ValueType and stores a ValuePair under the same
 * key. Keys with no matching metadata or with a null value are left out, so the result may be
 * empty but is never null here.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.melvario.db.SqliteHelper;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.Synonyms;
import org.melvario.model.ValueType;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.RendererResolver;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;

/**
 * 实体属性名值转换
 *
 */
public class PropertyValueBinder implements RendererResolver<AddonObject, SqliteHelper> {

    @Nullable
    @Override
    public KeyAliasMap<ValuePair> resolve(@NonNull KeyAliasMap<AttrType> attrTypeMap,
                                       @NonNull SqliteHelper helper, @NonNull AddonObject data) {
        KeyAliasMap<ValuePair> pair = new KeyAliasMap<>(false);
        BaseAddon addon = data.getObject().getEntity();
        AddonDefine config = addon.getConfig();
        for (Map.Entry<Synonyms, AttrType> attrEntry : attrTypeMap.entrySet()) {
            Object value = null;
            AttributeMeta meta = null;
            // With no config, only the addon's attribute list is searched.
            if (config != null) {
                for (Map.Entry<String, AttributeSpec> specEntry : config.getAttributeMap().entrySet()) {
                    AttributeSpec spec = specEntry.getValue();
                    // The first spec whose code appears among the key's synonyms wins. Its value
                    // is looked up by the attribute map's own key, not by the spec code.
                    if (attrEntry.getKey().contains(spec.getCode())) {
                        value = data.lookupValue(specEntry.getKey());
                        meta = spec;
                        break;
                    }
                }
            }
            // The attribute list is a fallback only when no config spec matched. A matched spec
            // whose value is null still sets meta, so this search is skipped and the key is
            // dropped.
            if (meta == null) {
                for (AttributeDefinition definition : addon.getAttributes()) {
                    if (attrEntry.getKey().contains(definition.getCode())) {
                        value = data.lookupValue(definition.getCode());
                        meta = definition;
                        break;
                    }
                }
            }
            if (meta != null && value != null) {
                // INT becomes a long, REAL a double and BOOL a boolean; any other type keeps the
                // looked-up object as it is.
                if (ValueType.INT == meta.getValueType()) {
                    value = ObjectUtils.toLong(value, 0L);
                } else if (ValueType.REAL == meta.getValueType()) {
                    value = ObjectUtils.toDouble(value, 0.0D);
                } else if (ValueType.BOOL == meta.getValueType()) {
                    value = ObjectUtils.toBoolean(value, false);
                }
                pair.put(attrEntry.getKey(), new ValuePair(meta.getValueType(), value));
            }
        }
        return pair;
    }
}
