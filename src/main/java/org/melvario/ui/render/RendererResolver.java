/*
 * Returns a nullable KeyAliasMap of typed value pairs, given the attribute type map, a source and
 * a target holder.
 */
package org.melvario.ui.render;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.MutableObject;
import org.melvario.util.KeyAliasMap;

public interface RendererResolver<D extends MutableObject.MutableObjectHolder, S> {
	
	@Nullable
	KeyAliasMap<ValuePair> resolve(@NonNull KeyAliasMap<AttrRendererConfig.AttrType> attrTypes,
	                               @NonNull S source, @NonNull D target);
	
}
