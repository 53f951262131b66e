/*
 * Describes how one attribute renders: its type, code, display name and parameter, plus the bounds
 * and colors it inherits. Identity is the code alone. The name's Message2 is cached, and because
 * the cache is transient it is rebuilt on demand.
 */
package org.melvario.ui.render;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import java.io.Serializable;

import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

public class AttrRendererConfig extends ElementStyle implements Serializable, TypeDescriptor {
	
	/**
	 * Transient, so it is null after deserialization until getNameDesc recreates it.
	 */
	private transient volatile Message2 nameDesc = null;
	
	@NonNull private AttrType type;
	@NonNull private String code;
	@NonNull private String name;
	@NonNull private String param = "";
	
	public AttrRendererConfig(@NonNull AttrType type, @NonNull String id, @NonNull String name,
	                          @NonNull RectF bound, int foreColor, int backColor,
	                          @NonNull String param) {
		super(bound, foreColor, backColor);
		this.type = type;
		this.code = id;
		this.name = name;
		this.nameDesc = Message2.of(this.name);
		this.param = param;
	}
	
	public AttrRendererConfig(@NonNull AttrType type, @NonNull String id, @NonNull String name,
	                          @NonNull RectF bound, int backColor) {
		// Defaults the foreground to white and, through the next constructor, the parameter to
		// empty.
		this(type, id, name, bound, Color.WHITE, backColor);
	}
	
	public AttrRendererConfig(@NonNull AttrType type, @NonNull String id, @NonNull String name,
	                          @NonNull RectF bound, int foreColor, int backColor) {
		this(type, id, name, bound, foreColor, backColor, "");
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Equality and hashCode use only code, so configs with the same code but different names
		// or bounds are equal; a subclass instance never equals a base instance.
		return code.equals(((AttrRendererConfig)o).code);
	}
	
	@Override
	public final int hashCode() {
		return code.hashCode();
	}

	@NonNull
	public AttrType getType() {
		return type;
	}
	
	@Override
	@NonNull
	public String getCode() {
		return code;
	}
	
	@Override
	@NonNull
	public Message2 getNameDesc() {
		return nameDesc == null ? (nameDesc = Message2.of(name)) : nameDesc;
	}

	@NonNull
	public String getParam() {
		return param;
	}

	@Override
	@NonNull
	public String getClazz() {
		return "AttrRendererConfig";
	}

	public enum AttrType {
		TEXT,
		IMAGE,
		GRAPHICS,
		REFERENCE,
	}
	
}
