/*
 * Pairs a cache name with a key so entries of different caches stay distinct. Equality and hashing
 * use both parts. Being Serializable, a key can only be written when K itself is serializable, and
 * only code in this package can create one.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class CacheKey<K> implements Serializable {

  @NonNull private final String type;
  @NonNull private final K key;

  CacheKey(@NonNull String type, @NonNull K key) {
    this.type = type;
    this.key = key;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    CacheKey<?> cacheKey = (CacheKey<?>) object;
    if (!getType().equals(cacheKey.getType())) {
      return false;
    }
    return getKey().equals(cacheKey.getKey());
  }

  @Override
  public int hashCode() {
    int result = getType().hashCode();
    result = 31 * result + getKey().hashCode();
    return result;
  }

  @NonNull
  public String getType() {
    return type;
  }

  @NonNull
  public K getKey() {
    return key;
  }

}
