/*
 * Holds fixed settings for one named cache: value type, codec, storage policy, persistence and
 * expiry. Package code reads these fields directly, and configs are compared by value.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;

public class CacheConfig<K, V> {

  final boolean persistent;
  /**
   * Milliseconds until entries expire; BitmapCache passes -1 for every policy except PAGE.
   */
  final long expireMillis;
  @NonNull final String name;
  @NonNull final Class<V> valueClass;
  @NonNull final CacheCodec<K, V> codec;
  @NonNull final CachePolicy strategy;

  public CacheConfig(@NonNull String name, @NonNull Class<V> valueClass, @NonNull CachePolicy strategy, @NonNull CacheCodec<K, V> codec, boolean persistent,
      long expireMillis) {
    this.name = name;
    this.valueClass = valueClass;
    this.codec = codec;
    this.strategy = strategy;
    this.persistent = persistent;
    this.expireMillis = expireMillis;
  }

  /**
   * The codec takes no part in equality or hashing, so configs that differ only in codec are
   * equal.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    CacheConfig<?, ?> config = (CacheConfig<?, ?>) object;
    if (persistent != config.persistent) {
      return false;
    }
    if (expireMillis != config.expireMillis) {
      return false;
    }
    if (!name.equals(config.name)) {
      return false;
    }
    if (!valueClass.equals(config.valueClass)) {
      return false;
    }
    return strategy.equals(config.strategy);
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + valueClass.hashCode();
    result = 31 * result + strategy.hashCode();
    result = 31 * result + (persistent ? 1 : 0);
    // Folds the long into an int: -1 gives 0xFFFFFFFF00000000, which truncates to 0, while
    // 3,600,000 fits in the low half and stays 3,600,000.
    result = 31 * result + (int) (expireMillis ^ (expireMillis >>> 32));
    return result;
  }

  @NonNull
  public final Class<V> getValueClass() {
    return valueClass;
  }

  /**
   * Copies every setting under a new name, as BitmapCache does for each type.
   */
  public CacheConfig<K, V> withName(@NonNull String name) {
    return new CacheConfig<>(name, valueClass, strategy, codec, persistent, expireMillis);
  }

  @NonNull
  public String getName() {
    return name;
  }

  @NonNull
  public CachePolicy getStrategy() {
    return strategy;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public long getExpireMillis() {
    return expireMillis;
  }
}
