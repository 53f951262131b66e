/*
 * Serializable holder of an owner and the tag to open, typed like TagCreate, with the tag exposed
 * through getTag().
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import java.io.Serializable;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;

public class TagOpen extends OwnerHolder<MutableObjectHolder> implements Serializable {

  @NonNull
  private final DynamicObject tag;

  public TagOpen(@NonNull final MutableObjectHolder owner, @NonNull final DynamicObject tag) {
    super(owner);
    this.tag = tag;
  }

  @NonNull
  public DynamicObject getTag() {
    return this.tag;
  }
}
