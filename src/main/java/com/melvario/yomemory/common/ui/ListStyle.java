/*
 * Two list layouts, with a lookup that maps a stored name back to a constant and falls back to a
 * default given by the caller.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;

import org.melvario.util.ObjectUtils;

/** List display style */
public enum ListStyle {
  /** small icon style */
  SMALL_ICON,
  /** list style */
  LIST;

  @NonNull
  public static ListStyle fromName(@NonNull final String name, @NonNull ListStyle defaultStyle) {
    for (ListStyle listStyle : ListStyle.values()) {
      // The first constant whose name matches loosely wins.
      if (ObjectUtils.equalsLoosely(listStyle.name(), name)) return listStyle;
    }
    return defaultStyle;
  }
}
