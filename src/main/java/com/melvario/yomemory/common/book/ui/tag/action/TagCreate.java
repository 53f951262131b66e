/*
 * Serializable holder of an owner and one tag. Unlike the TagAction types, it extends OwnerHolder
 * directly, with the owner typed as MutableObjectHolder.
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import java.io.Serializable;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagCreate extends OwnerHolder<MutableObjectHolder> implements Serializable {

  @NonNull
  private final DynamicObject tag;

  public TagCreate(@NonNull final MutableObjectHolder owner, @NonNull final DynamicObject tag) {
    super(owner);
    this.tag = tag;
  }
}
