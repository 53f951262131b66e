/*
 * Describes a page layout: its size, optional background and primary strings, content bounds,
 * named extra element styles, and an array of attribute configs. Lookups walk that array and match
 * an attribute by its code or its resolved display name. copy gives the new config its own
 * rectangle, map and array, but the element objects inside stay shared.
 */
package org.melvario.ui.render;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.Copyable;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Synonyms;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;

public class PageRendererConfig implements Serializable, Cloneable, Copyable {
	
	private int width, height;
	@Nullable private String background;
	@NonNull private RectF contentBound;
	@Nullable private String primary;
	private Map<String, ElementStyle> addonRendererConfigs;
	@NonNull private AttrRendererConfig[] attrRendererConfigs;
	
	@Override
	public Object clone() {
		// Cloning delegates to copy, so it follows the same sharing rules.
		return copy();
	}
	
	public PageRendererConfig(int width, int height, @Nullable String background,
	                          @NonNull RectF contentBound, @Nullable String primary,
	                          @Nullable Map<String, ElementStyle> addonRendererConfigs,
	                          @NonNull AttrRendererConfig... attributeRendererConfigs) {
		this.width = width;
		this.height = height;
		this.background = background;
		this.contentBound = contentBound;
		this.primary = primary;
		this.addonRendererConfigs = addonRendererConfigs;
		// The array and map are stored as given, not copied.
		this.attrRendererConfigs = attributeRendererConfigs;
	}
	
	public PageRendererConfig copy() {
		// Copies contentBound, the addon map and the array; the ElementStyle and
		// AttrRendererConfig objects inside stay shared with this config.
		return new PageRendererConfig(width, height, background, new RectF(contentBound), primary,
		                              addonRendererConfigs == null ? null : new HashMap<>(addonRendererConfigs),
		                              Arrays.copyOf(attrRendererConfigs, attrRendererConfigs.length));
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	@Nullable
	public String getBackground() {
		return background;
	}
	
	public void setBackground(@Nullable String background) {
		this.background = background;
	}
	
	@NonNull
	public RectF getContentBound() {
		return contentBound;
	}
	
	public void setContentBound(@NonNull RectF contentBound) {
		this.contentBound = contentBound;
	}
	
	@Nullable
	public String getPrimary() {
		return primary;
	}
	
	@NonNull
	public List<AttrRendererConfig> getAttrRendererConfigs() {
		// Builds a fresh list on each call, so callers can change it without touching the array.
		final List<AttrRendererConfig> configs = new ArrayList<>(this.attrRendererConfigs.length);
		CollectionUtils.addArrayItems(configs, this.attrRendererConfigs);
		return configs;
	}
	
	public List<AttrRendererConfig> findAttrRendererConfigs(final String nameOrCode) {
		// Returns null for null or empty input and an empty list when nothing matches; several
		// configs may match the same text.
		if (ObjectUtils.isEmpty((CharSequence)nameOrCode)) return null;
		
		final List<AttrRendererConfig> configs = new ArrayList<>();
		for (AttrRendererConfig config : this.attrRendererConfigs)
			if (config.getCode().equals(nameOrCode) ||
			    DrawableFactory.resolve(config.getNameDesc())
			                   .equals(nameOrCode)) configs.add(config);
		return configs;
	}
	
	public KeyAliasMap<AttrRendererConfig.AttrType> getAttrTypes() {
		// Each config is keyed by Synonyms of its code and resolved name and maps to its AttrType.
		final KeyAliasMap<AttrRendererConfig.AttrType> map = new KeyAliasMap<>(true);
		for (AttrRendererConfig config : this.attrRendererConfigs)
			map.put(new Synonyms(config.getCode(), DrawableFactory.resolve(config.getNameDesc())),
			        config.getType());
		
		return map;
	}
	
	public Map<String, ElementStyle> getAddonRendererConfigs() {
		// A null map yields a new, empty, mutable HashMap; otherwise the result is a read-only
		// view that follows the stored map.
		return this.addonRendererConfigs == null ? new HashMap<String, ElementStyle>() :
		       Collections.unmodifiableMap(this.addonRendererConfigs);
	}
	
}
