/*
 * Tag action that names an owner and the one tag it refers to.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagRemove<T extends MutableObjectHolder> extends TagAction<T> {

  /**
   * Stored without a null check, even though the constructor parameter is marked NonNull.
   */
  private final DynamicObject tag;

  public TagRemove(@NonNull final T owner, @NonNull final DynamicObject tag) {
    super(owner);
    this.tag = tag;
  }
}
