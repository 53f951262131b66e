/*
 * Tag action that pairs an owner with a single tag, which getTag() returns.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagSingle<T extends MutableObjectHolder> extends TagAction<T> {

  private final DynamicObject tag;

  public TagSingle(@NonNull final T owner, @NonNull final DynamicObject tag) {
    super(owner);
    this.tag = tag;
  }

  @NonNull
  public DynamicObject getTag() {
    return this.tag;
  }
}
