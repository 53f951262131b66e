/*
 * Immutable map display settings: an id, a style number and optional paddings, made directly or
 * through the Builder. The no-argument constructor and the Builder both default to id 0, style 1
 * and no paddings.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.MapConfig;

import org.melvario.util.CollectionUtils;

import java.util.Arrays;

/** Options for map view display. */
public class MapOptions {

  private final int mapId;
  private final int mapStyle;
  @Nullable
  private final float[] paddings;

  public MapOptions() {
    this.mapId = 0;
    this.mapStyle = 1;
    this.paddings = null;
  }

  public MapOptions(final int mapId, final int mapStyle, @Nullable final float[] paddings) {
    this.mapId = mapId;
    this.mapStyle = mapStyle;
    this.paddings = paddings;
  }

  public static int defaultId() {
    // Comes from the configured polyline track color, not from any field of this class.
    return MapConfig.getPolylineConfig().getTrackColor();
  }

  public int getMapId() {
    return mapId;
  }

  public int getMapStyle() {
    return mapStyle;
  }

  @Nullable
  public float[] getPaddings() {
    // Callers get a copy, so writing into it leaves the stored array as it was.
    return paddings == null ? null : Arrays.copyOf(paddings, paddings.length);
  }


  public static class Builder {
    private int mapId = 0;
    private int mapStyle = 1;
    @Nullable
    private float[] paddings = null;

    public Builder setMapId(final int mapId) {
      this.mapId = mapId;
      return this;
    }

    public Builder setMapStyle(final int mapStyle) {
      this.mapStyle = mapStyle;
      return this;
    }

    public Builder setPaddings(float... paddings) {
      // Empty input is stored as null, so getPaddings then returns null rather than an empty
      // array.
      if (CollectionUtils.isEmpty(paddings)) {
        this.paddings = null;
      } else {
        this.paddings = paddings;
      }
      return this;
    }

    public MapOptions build() {
      return new MapOptions(mapId, mapStyle, paddings);
    }
  }
}
