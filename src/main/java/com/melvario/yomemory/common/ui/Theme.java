package com.melvario.yomemory.common.ui;

/** UI Theme */
public enum Theme {
  /**
   * FabBinder and ViewFactory switch on these two values to pick the light or dark colors.
   */
  LIGHT, DARK
}
