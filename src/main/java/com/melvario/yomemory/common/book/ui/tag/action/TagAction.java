/*
 * Base for the tag action types: the owning object is kept by OwnerHolder, and the class is marked
 * Serializable.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import java.io.Serializable;

import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagAction<T extends MutableObjectHolder> extends OwnerHolder<T>
    implements Serializable {

  public TagAction(@NonNull final T owner) {
    super(owner);
  }

}
