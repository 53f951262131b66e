/*
 * Base for objects placed on the map. Each gets a lazily built id made of "ui.map.", the runtime
 * class name, "/" and the subclass's key suffix, and equals and hashCode both rest on that id.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;

import org.melvario.model.TypeDescriptor;

/**
 * 地图上的对象
 */
public abstract class LayerItem<T extends TypeDescriptor> {

  private final long   createdTime;
  @NonNull
  protected final T    type;
  private final String prefix;
  private       String cachedId   = null;

  protected LayerItem(@NonNull T type) {
    createdTime = System.currentTimeMillis();
    this.type = type;
    prefix = "ui.map." + LayerItem.this.getClass().getName();
  }

  @NonNull
  public T getType() {
    return type;
  }

  @Override
  public final int hashCode() {
    return getId().hashCode();
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    @SuppressWarnings("unchecked") final LayerItem<T> that = (LayerItem<T>) o;

    return getId().equals(that.getId());
  }

  @NonNull
  public String getId() {
    // Built on first use and never rebuilt, so a later change in getKeySuffix does not alter the
    // id. For example, class com.x.Pin with suffix "42" gets "ui.map.com.x.Pin/42".
    if (cachedId == null) {
      cachedId = prefix + "/" + getKeySuffix();
    }
    return cachedId;
  }

  @NonNull
  public abstract String getKeySuffix();

  public long getCreatedTime() {
    return createdTime;
  }

}
