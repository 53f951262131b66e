/*
 * Tag action with no data beyond its owner.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagPlain<T extends MutableObjectHolder> extends TagAction<T> {

  public TagPlain(@NonNull final T owner) {
    super(owner);
  }
}
