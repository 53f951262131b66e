/*
 * Map page options with three capabilities fixed at construction and two show switches, labels and
 * icons, each of which takes effect only when its matching capability is on; the builder defaults
 * every capability to true.
 */
package com.melvario.yomemory.common.book.ui.map;

import com.melvario.yomemory.common.book.ui.filter.PickModel;

public class MapPageOptions extends PickModel {

    private final boolean locatable;

    private final boolean editable;

    private final boolean routable;

    private boolean labelsDirty = true;

    private boolean iconsDirty = true;

    private boolean showLabels = true;

    private boolean showIcons = true;

    /**
     * The show switches start from the capabilities: labels from editable and icons from routable.
     * Both dirty flags already start true, so these calls leave them true.
     */
    protected MapPageOptions(final boolean locatable, final boolean editable, final boolean routable) {
        this.locatable = locatable;
        this.editable = editable;
        this.setShowLabels(editable);
        this.routable = routable;
        this.setShowIcons(routable);
    }

    @Override
    public final boolean hasNoBooks() {
        return this.locatable;
    }

    public final boolean isEditable() {
        return this.editable;
    }

    /**
     * Example: built with editable false, labels stay hidden even after setShowLabels(true).
     */
    public boolean isLabelsShown() {
        return this.isEditable() && this.showLabels;
    }

    /**
     * The dirty flag is raised only when the value actually changes.
     */
    public void setShowLabels(final boolean showLabels) {
        if (this.showLabels != showLabels) this.labelsDirty = true;
        this.showLabels = showLabels;
    }

    public final boolean isRoutable() {
        return this.routable;
    }

    public boolean isIconsShown() {
        return this.isRoutable() && this.showIcons;
    }

    /**
     * Same rule as setShowLabels: the dirty flag is raised only on a real change, and icons show
     * only when routable.
     */
    public void setShowIcons(final boolean showIcons) {
        if (this.showIcons != showIcons) this.iconsDirty = true;
        this.showIcons = showIcons;
    }

    public static class MapPageOptionsBuilder {
        private boolean locatable = true;
        private boolean editable = true;
        private boolean routable = true;

        public MapPageOptionsBuilder setLocatable(final boolean locatable) {
            this.locatable = locatable;
            return this;
        }

        public MapPageOptionsBuilder setEditable(final boolean editable) {
            this.editable = editable;
            return this;
        }

        public MapPageOptionsBuilder setRoutable(final boolean routable) {
            this.routable = routable;
            return this;
        }

        public MapPageOptions build() {
            return new MapPageOptions(this.locatable, this.editable, this.routable);
        }
    }
}
