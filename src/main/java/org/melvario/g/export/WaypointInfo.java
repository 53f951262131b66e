/*
 * Name and description of the route or track being read.
 */
package org.melvario.g.export;

import android.support.annotation.Nullable;

public class WaypointInfo {
  @Nullable public String name;
  @Nullable public String desc;
  public int index = -1;
}
