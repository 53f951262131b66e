/*
 * Immutable pair of size and theme that binders and view factories read to choose layouts, button
 * sizes and colors.
 */
package com.melvario.yomemory.common.ui;

/** Display style parameters. */
public class DisplayStyle {
  final DisplaySize displaySize;
  final Theme theme;

  public DisplayStyle(DisplaySize displaySize, Theme theme) {
    this.displaySize = displaySize;
    this.theme = theme;
  }
}
