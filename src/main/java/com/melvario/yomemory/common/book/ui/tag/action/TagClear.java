/*
 * Tag action with no data beyond the owner held by TagAction.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagClear<T extends MutableObjectHolder> extends TagAction<T> {

  public TagClear(@NonNull final T owner) {
    super(owner);
  }
}
