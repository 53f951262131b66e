/*
 * Map page options with a photo layer added: a fixed supported flag, a mutable visible flag, and a
 * Builder that produces the filter. The constructor passes the first three flags to MapPageOptions
 * and starts visibility equal to supported. The Builder's overridden base setters forward to named
 * setters that call the base implementations, and buildFilter copies the built base options into a
 * new filter.
 */
package com.melvario.yomemory.common.book.ui.map;

public class PhotoLayerFilter extends MapPageOptions {

  private boolean changed = false;

  private boolean visible = false;

  private final boolean supported;

  public PhotoLayerFilter(final boolean locatable, final boolean editable, final boolean routable, final boolean supported) {
    super(locatable, editable, routable);
    this.supported = supported;
    // visible starts false, so a supported filter flips it to true here and is marked changed; an
    // unsupported one stays hidden and unchanged.
    setVisible(supported);
  }

  public PhotoLayerFilter() {
    this(true, true, true, true);
  }

  public final boolean isSupported() {
    return supported;
  }

  public boolean isShown() {
    // An unsupported layer is never shown, even after setVisible(true).
    return this.supported && this.visible;
  }

  public void setVisible(final boolean visible) {
    // changed is raised only when the value really flips; setting the same value again leaves it
    // as it was.
    if (this.visible != visible) {
      this.changed = true;
    }
    this.visible = visible;
  }

  public static class Builder extends MapPageOptions.MapPageOptionsBuilder {

    private boolean supported = true;

    @Override
    public MapPageOptions.MapPageOptionsBuilder setLocatable(final boolean locatable) {
      return setRouteVisible(locatable);
    }

    @Override
    public MapPageOptions build() {
      return buildFilter();
    }

    @Override
    public MapPageOptions.MapPageOptionsBuilder setEditable(final boolean editable) {
      return setTrackVisible(editable);
    }

    @Override
    public MapPageOptions.MapPageOptionsBuilder setRoutable(final boolean routable) {
      return setPhotoVisible(routable);
    }

    public Builder setRouteVisible(final boolean routable) {
      return (Builder) super.setLocatable(routable);
    }

    public Builder setTrackVisible(final boolean editable) {
      return (Builder) super.setEditable(editable);
    }

    public Builder setPhotoVisible(final boolean routable) {
      return (Builder) super.setRoutable(routable);
    }

    public Builder setSupported(final boolean supported) {
      this.supported = supported;
      return this;
    }

    /**
     * build() is routed here, so any build through this builder yields a PhotoLayerFilter;
     * supported is true unless setSupported was called.
     */
    public PhotoLayerFilter buildFilter() {
      final MapPageOptions lineOptions = super.build();
      return new PhotoLayerFilter(lineOptions.hasNoBooks(), lineOptions.isEditable(), lineOptions.isRoutable(), supported);
    }
  }

}
