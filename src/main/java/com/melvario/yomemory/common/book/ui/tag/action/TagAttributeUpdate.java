/*
 * Tag action that carries an attribute definition and its new value for an owner, and exposes both
 * through getters.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.AttributeMeta;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagAttributeUpdate<T extends MutableObjectHolder> extends TagAction<T> {

  @NonNull
  private final AttributeMeta attribute;
  /**
   * Null is allowed here and is returned unchanged by getNewValue().
   */
  @Nullable
  private final String newValue;

  public TagAttributeUpdate(@NonNull final T owner, @NonNull final AttributeMeta attribute,
      @Nullable final String newValue) {
    super(owner);
    this.attribute = attribute;
    this.newValue = newValue;
  }

  @NonNull
  public AttributeMeta getAttribute() {
    return this.attribute;
  }

  @Nullable
  public String getNewValue() {
    return this.newValue;
  }
}
