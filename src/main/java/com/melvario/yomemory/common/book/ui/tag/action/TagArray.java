/*
 * Tag action that pairs an owner with an array of tags.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import java.util.List;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagArray<T extends MutableObjectHolder> extends TagAction<T> {

  private final DynamicObject[] tags;

  public TagArray(@NonNull final T owner, final DynamicObject... tags) {
    super(owner);
    // The varargs array is stored as given, so a caller that passes an array keeps a reference to
    // the same array.
    this.tags = tags;
  }

  public TagArray(@NonNull final T owner, final List<DynamicObject> list) {
    // The list is copied into a new array of the list's size, so later changes to the list do not
    // reach this action.
    this(owner, list.toArray(new DynamicObject[list.size()]));
  }
}
