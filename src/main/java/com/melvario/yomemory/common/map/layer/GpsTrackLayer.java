/*
 * Wraps a recorded GPS track as a styled polyline item, reading its point count and coordinates
 * straight from TrackData. Its key suffix feeds the item's id and so its equality. The suffix
 * combines the type code, the point count and the first and last point times, and is built once
 * and then cached.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.addon.ObjectType;

public abstract class GpsTrackLayer extends StyledLayerItem<ObjectType, TrackData> {

  private String cachedDescription = null;

  protected GpsTrackLayer(ObjectType type, @NonNull TrackData data) {
    super(type, data);
    // Tracks of zero or one point are rejected, so a drawn track has at least two points.
    if (data.length <= 1) {
      throw new IllegalArgumentException("gps data must have more than 2 points");
    }
  }

  @Override
  public final int size() {
    return getData().length;
  }

  @Override
  public final double getLatitude(int index) {
    return getData().getLatitude(index);
  }

  @Override
  public final double getLongitude(int index) {
    return getData().getLongitude(index);
  }

  @NonNull
  @Override
  public String getKeySuffix() {
    if (this.cachedDescription != null) {
      return this.cachedDescription;
    }
    final TrackData data = getData();
    final StringBuilder builder = new StringBuilder();
    builder.append(this.type.getCode());
    builder.append("/");
    builder.append(data.length);
    builder.append(':');
    if (data.length <= 0) {
      builder.append(data.beginTime);
      builder.append("-");
      builder.append(data.endTime);
    } else {
      // For a track with type code "gps" and 3 points timed 100 to 300, the suffix is
      // "gps/3:100-300".
      builder.append(data.getTime(0));
      builder.append('-');
      builder.append(data.getTime(data.length - 1));
    }
    this.cachedDescription = builder.toString();
    return this.cachedDescription;
  }

}
