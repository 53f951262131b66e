/*
 * Mutable, serializable holder of a bounding rectangle with foreground and background colors, used
 * as the base style for rendered elements.
 */
package org.melvario.ui.render;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import java.io.Serializable;

public class ElementStyle implements Serializable {
	
	@NonNull private RectF bound;
	private int foregroundColor;
	private int backgroundColor;
	
	public ElementStyle(@NonNull RectF bound, int foregroundColor, int backgroundColor) {
		this.bound = bound;
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
	}
	
	@NonNull
	public final RectF getBound() {
		// Returns the stored RectF itself, so changing it changes this style; the constructor and
		// setBound likewise keep the caller's instance.
		return bound;
	}
	
	public void setBound(@NonNull RectF bound) {
		this.bound = bound;
	}
	
	public int getForegroundColor() {
		return foregroundColor;
	}
	
	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	
	public final int getBackgroundColor() {
		return backgroundColor;
	}
	
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
}
