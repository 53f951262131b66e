/*
 * Builds an Android view intent that starts turn-by-turn navigation in the Google Maps app toward
 * a destination. NavigationJump puts the destination's formatted latitude and longitude into a
 * google.navigation URI. It then appends the optional mode and avoid parameters and pins the
 * intent to the Maps package returned by getPackage.
 */
package com.melvario.yomemory.common.map.jump;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.location.GeoMath;
import org.melvario.location.Position2D;

public abstract class GoogleMapsJump extends JumpBase {

  protected GoogleMapsJump(@Nullable Position2D origin, @NonNull Position2D destination) {
    super(origin, destination);
  }

  @Nullable
  @Override
  protected String getPackage() {
    return "com.google.android.apps.maps";
  }

  public static class NavigationJump extends GoogleMapsJump {

    @Nullable
    final TravelMode mode;
    @Nullable
    final AvoidType  avoid;

    public NavigationJump(
        @NonNull Position2D destination, @Nullable TravelMode mode,
        @Nullable AvoidType avoid) {
      // Navigation takes no start point, so origin is always null for this jump.
      super(null, destination);

      this.mode = mode;
      this.avoid = avoid;
    }

    public Intent toIntent() {
      final StringBuilder builder = new StringBuilder();
      builder.append("google.navigation:q=");
      builder.append(GeoMath.format(destination.getLatitude()));
      builder.append(",");
      builder.append(GeoMath.format(destination.getLongitude()));

      // Each optional parameter is joined with '&' after q. With CAR and HIGHWAY_FREE the URI ends
      // in "<lat>,<lng>&mode=d&avoid=h"; with both null it is just "q=<lat>,<lng>".
      if (mode != null) {
        builder.append('&');
        builder.append("mode");
        builder.append('=');
        builder.append(mode.id);
      }
      if (avoid != null) {
        builder.append('&');
        builder.append("avoid");
        builder.append('=');
        builder.append(avoid.id);
      }

      final Uri uri = Uri.parse(builder.toString());
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.setPackage(getPackage());
      return intent;
    }

    public enum TravelMode {
      CAR('d'), WALK('w'), BIKE('b');
      private final char id;

      TravelMode(char id) {
        this.id = id;
      }
    }

    public enum AvoidType {
      FEE_FREE('t'), HIGHWAY_FREE('h'), FERRY_FREE('f');
      private final char id;

      AvoidType(char id) {
        this.id = id;
      }
    }

  }

}
