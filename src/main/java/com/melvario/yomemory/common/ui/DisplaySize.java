/*
 * Lists four button sizes, each holding a localized label built from a string resource, and
 * exposes them through the TypeDescriptor contract as a code, a label and a type name.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

/** Display size options */
public enum DisplaySize implements TypeDescriptor {
  SMALL(R.string.display_size_small), NORMAL(R.string.display_size_normal), LARGE(
      R.string.display_size_large), MAX(R.string.display_size_max);

  private final Message2 name;

  DisplaySize(int resId) {
    this.name = Message2.ofResId(resId);
  }

  @Override
  @NonNull
  public String getCode() {
    // The code is the constant's own name, such as "SMALL", so renaming a constant changes every
    // code it produces.
    return name();
  }

  @NonNull
  @Override
  public Message2 getNameDesc() {
    return name;
  }

  @NonNull
  @Override
  public String getClazz() {
    return "DisplaySize";
  }
}
