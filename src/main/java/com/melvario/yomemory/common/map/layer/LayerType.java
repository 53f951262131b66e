/*
 * Defines four fixed kinds of map layer item as ObjectType values that share the type name
 * "LayerItemType", each with its own code and string resource. The private constructor allows no
 * other instances from outside the class.
 */
package com.melvario.yomemory.common.map.layer;

import com.melvario.yomemory.R;

import org.melvario.model.ObjectType;

public class LayerType extends ObjectType {

  public static final String    TYPE_NAME = "LayerItemType";
  public static final LayerType MARKER    = new LayerType("marker", R.string.map_layer_type_marker);
  public static final LayerType CLUSTER   = new LayerType("cluster", R.string.map_layer_type_cluster);
  public static final LayerType POLYLINE  = new LayerType("polyline", R.string.map_layer_type_polyline);
  public static final LayerType TEXT      = new LayerType("text", R.string.map_layer_type_text);

  private LayerType(String code, int resId) {
    super(TYPE_NAME, code, resId);
  }

}
