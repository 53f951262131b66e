/*
 * Tag action built from a TaggedData wrapper: the wrapped data becomes the owner, and the wrapper
 * itself stays reachable through getObjectTagEntity().
 */
package com.melvario.yomemory.common.book.ui.tag.action;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.TaggedData;

import org.melvario.model.MutableObject.MutableObjectHolder;

public class ObjectTagAction<T extends MutableObjectHolder> extends TagAction<T> {

  @NonNull
  private final TaggedData<T> objectTagEntity;

  public ObjectTagAction(@NonNull final TaggedData<T> objectTagEntity) {
    // The owner passed up is the wrapper's data, not the wrapper itself.
    super(objectTagEntity.getData());
    this.objectTagEntity = objectTagEntity;
  }

  @NonNull
  public TaggedData<T> getObjectTagEntity() {
    return this.objectTagEntity;
  }

}
