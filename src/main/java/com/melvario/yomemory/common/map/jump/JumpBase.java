/*
 * Holds the optional start point and the required destination shared by every map jump, and lets
 * each subclass name the app package its intent targets.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.location.Position2D;

public abstract class JumpBase {

  @Nullable
  final Position2D origin;
  @NonNull
  final Position2D destination;

  protected JumpBase(@Nullable Position2D origin, @NonNull Position2D destination) {
    this.origin = origin;
    this.destination = destination;
  }

  @Nullable
  protected abstract String getPackage();

}
