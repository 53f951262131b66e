package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;

import org.melvario.model.DrawableDescriptor;

/** Icon provider driven by UI style. */
public interface IconProvider {
  /**
   * May return null, which callers treat as "keep the current image".
   */
  DrawableDescriptor getIcon(@NonNull DisplayStyle style);
}
