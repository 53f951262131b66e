/*
 * Tag action that carries one tag, an attribute definition and the value to add for that
 * attribute, on behalf of an owner.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagAttributeAdd<T extends MutableObjectHolder> extends TagAction<T> {

  @NonNull
  private final DynamicObject tag;
  @NonNull
  private final AttributeMeta attribute;
  /**
   * May be null; the constructor stores whatever value is passed, with no check.
   */
  @Nullable
  private final String value;

  public TagAttributeAdd(@NonNull final T owner, @NonNull final DynamicObject tag,
      @NonNull final AttributeMeta attribute, @Nullable final String value) {
    super(owner);
    this.tag = tag;
    this.attribute = attribute;
    this.value = value;
  }
}
