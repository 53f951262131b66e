/*
 * Text label at a 3D position with text size and colors. It is made either by the full constructor
 * or by Builder, which checks that text is non-empty and position is valid and hands back a copy
 * of its draft. getKeySuffix builds a key from the text and coordinates once and reuses it.
 */
package com.melvario.yomemory.common.map.layer;

import android.graphics.Color;
import android.support.annotation.NonNull;

import org.melvario.geom.DrawUtils;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.model.Copyable;
import org.melvario.model.ObjectType;
import org.melvario.util.ObjectUtils;

public class TextItem extends LayerItem implements Copyable {

    /**
     * Filled on the first getKeySuffix call and never recomputed, so it reflects text and position
     * as they were then.
     */
    private String cachedKey;

    private int textColor = Color.BLACK;

    private int backgroundColor = Color.WHITE;

    /**
     * Default 12 scaled by DrawUtils.density; the full constructor replaces it, but Builder has no
     * setter, so built items keep the default.
     */
    private float textSize = DrawUtils.density * 12;

    private Position3D position;

    private String text;

    /**
     * Only Builder and the full constructor use this; the item's type is always UNKNOWN.
     */
    private TextItem() {
        super(ObjectType.UNKNOWN);
        cachedKey = null;
    }

    public TextItem(@NonNull final Position3D position, @NonNull final String text,
            final float textSize, final int backgroundColor,
            final int textColor) {
        this();
        this.position = position;
        this.text = text;
        this.textSize = textSize;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * If the superclass clone throws CloneNotSupportedException, a new item is built from the same
     * fields instead; that item starts with no cached key.
     */
    public TextItem copy() {
        try {
            return (TextItem) super.clone();
        } catch (final CloneNotSupportedException ignore) {
        }
        return new TextItem(position, text, textSize, backgroundColor, textColor);
    }

    @Override
    @NonNull
    public String getKeySuffix() {
        if (cachedKey == null) {
            cachedKey = text + '@' + position.getLongitudeObject()
                    + ',' + position.getLatitudeObject();
        }
        return cachedKey;
    }

    @NonNull
    public Position3D getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Every setter writes into one shared draft, and build returns a copy, so setter calls after
     * build change only the draft, not items already built.
     */
    public static final class Builder {
        private TextItem item = new TextItem();

        public Builder setText(final String text) {
            if (ObjectUtils.isEmpty((CharSequence) text)) {
                throw new IllegalArgumentException("text can not be null or empty");
            }
            item.text = text;
            return this;
        }

        public Builder setPosition(final Position3D position) {
            if (Position2D.isNull(position)) {
                throw new IllegalArgumentException("position is not valid");
            }
            item.position = position;
            return this;
        }

        public Builder setTextColor(final int color) {
            item.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(final int color) {
            item.backgroundColor = color;
            return this;
        }

        public TextItem build() {
            if (ObjectUtils.isEmpty((CharSequence) item.text)) {
                throw new IllegalArgumentException("text can not be null or empty");
            }
            // Checked again here because setText or setPosition may never have been called,
            // leaving the draft's text or position null.
            if (Position2D.isNull(item.position)) {
                throw new IllegalArgumentException("position is not valid");
            }
            return item.copy();
        }
    }
}
