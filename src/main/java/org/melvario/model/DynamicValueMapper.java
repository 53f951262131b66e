/*
 * Builds, for one dynamic object, a map from each requested attribute key to a typed value pair
 * used for rendering. The public resolve starts a fresh visited set and hands off to the private
 * recursive resolve. That method first reads the values bound on the object's own class, turning
 * INT, REAL and BOOL strings into Long, Double and Boolean. If some requested keys have no binding
 * there, it follows the object's REFERENCE and ENUM attributes into the class database and takes
 * only keys still missing. The visited set, shared across the whole recursion, stops reference
 * cycles.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.dynamic.ClassDatabase;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.RendererResolver;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.melvario.util.ObjectUtils.isEmpty;
import static org.melvario.util.ObjectUtils.toBoolean;
import static org.melvario.util.ObjectUtils.toDouble;
import static org.melvario.util.ObjectUtils.toLong;

/**
 * Dynamic object value mapper.
 */
public class DynamicValueMapper
        implements RendererResolver<DynamicObject, ClassDatabase<?, ?>> {

    /**
     * Method to resolve value map.
     *
     * @param typeMap   attribute types.
     * @param db        {@link ClassDatabase}
     * @param dynObject {@link DynamicObject}
     * @return resolved value map.
     */
    @Nullable
    @Override
    public KeyAliasMap<ValuePair> resolve(@NonNull final KeyAliasMap<AttrType> typeMap,
            @NonNull final ClassDatabase<?, ?> db, @NonNull final DynamicObject dynObject) {
        return resolve(typeMap, db, dynObject, new HashSet<DynamicObject>());
    }

    /**
     * Resolves as above; visited holds the objects already resolved in this call, so a reference
     * back to one of them is not followed again.
     */
    @NonNull
    private KeyAliasMap<ValuePair> resolve(@NonNull final KeyAliasMap<AttrType> typeMap,
            @NonNull final ClassDatabase<?, ?> db, @NonNull final DynamicObject dynObject,
            @NonNull final Set<DynamicObject> visited) {

        // Added before any recursion, so a reference chain that leads back to this object is
        // skipped by the visited check further down.
        visited.add(dynObject);
        final YoClass yc = dynObject.getObject().getEntity();
        final KeyAliasMap<ValuePair> vMap = new KeyAliasMap<>(false);
        // Counts requested keys that are bound on this class but hold no value, so they do not by
        // themselves trigger the reference search.
        int emptyEntries = 0;
        for (final Map.Entry<Synonyms, AttrType> en : typeMap.entrySet()) {
            final YoClass.AttrBinding sb = yc.findBindingByKey(en.getKey());
            // Keys with no binding on this class are left for referenced objects to supply.
            if (null == sb) {
                continue;
            }

            final String oVal = dynObject.lookupValue(sb.name);
            if (isEmpty(oVal)) {
                ++emptyEntries;
                continue;
            }

            // An addon binding takes its attribute meta from the addon; otherwise the class
            // attribute is used.
            final AttributeMeta attr = null != sb.addonAttr ? sb.addonAttr.attribute : sb.attribute;
            // When a string can't be parsed, conversion falls back to 0, 0.0 or false; other types
            // keep the raw string.
            Object ret = oVal;
            if (ValueType.INT == attr.getValueType()) {
                ret = toLong(ret, 0L);
            } else if (ValueType.REAL == attr.getValueType()) {
                ret = toDouble(ret, 0.0);
            } else if (ValueType.BOOL == attr.getValueType()) {
                ret = toBoolean(ret, false);
            }

            vMap.put(en.getKey(), new ValuePair(attr.getValueType(), ret));
        }
        // Example: 5 requested keys, 2 resolved and 1 empty gives 2 + 1 < 5, so references are
        // searched for the 2 unbound keys.
        if (vMap.size() + emptyEntries < typeMap.size()) {
            for (final AttributeMeta attr : dynObject.getObject().getEntity().getAttributes()) {
                // skip non reference attribute.
                if (ValueType.REFERENCE != attr.getValueType() && ValueType.ENUM != attr.getValueType()) {
                    continue;
                }

                final DynamicObject lkObj = dynObject.findReference(db, attr);
                if (null == lkObj || visited.contains(lkObj)) {
                    continue;
                }

                for (final Map.Entry<Synonyms, ValuePair> ref : resolve(typeMap, db, lkObj, visited).entrySet()) {
                    // Only keys absent here are copied, so this object's own values win; keys that
                    // were empty here may still be filled.
                    if (!vMap.contains(ref.getKey())) {
                        vMap.put(ref.getKey(), ref.getValue());
                    }
                }
                // Stops scanning further references once every requested key has a value.
                if (vMap.size() >= typeMap.size()) {
                    break;
                }
            }
        }

        return vMap;
    }
}
