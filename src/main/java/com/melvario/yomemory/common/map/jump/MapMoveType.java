/*
 * Lists four ways of travelling a route as TypeDescriptor values. Each reports the class label
 * "MapMoveType", its constant name as code (for example "BUS"), and a display name built once from
 * its string resource.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

public enum MapMoveType implements TypeDescriptor {

  CAR(R.string.map_move_type_car), BUS(R.string.map_move_type_bus), WALK(R.string.map_move_type_walk),
  BIKE(R.string.map_move_type_bike);

  private final Message2 name;

  MapMoveType(int resId) {
    this.name = Message2.ofResId(resId);
  }

  @NonNull
  @Override
  public String getClazz() {
    return "MapMoveType";
  }

  @NonNull
  @Override
  public String getCode() {
    return name();
  }

  @NonNull
  @Override
  public Message2 getNameDesc() {
    return name;
  }

}
