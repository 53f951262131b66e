/*
 * Converts cached values to and from streams and reports their size for cache accounting. It
 * provides a JSON element codec built on Gson and a bitmap codec that stores PNG.
 */
package org.melvario.cache2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.melvario.util.MemorySizeEstimator;

public abstract class CacheCodec<K, V> {

  /**
   * Two codecs are equal when they are the same concrete class and declare the same value class,
   * so separate instances of a stateless codec compare equal; hashCode combines the same two class
   * names.
   */
  @Override
  public final boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    CacheCodec<?, ?> that = (CacheCodec<?, ?>) object;
    return getValueClass() == that.getValueClass();
  }

  @Override
  public final int hashCode() {
    int result = getClass().getName().hashCode();
    result = 31 * result + getValueClass().getName().hashCode();
    return result;
  }

  public abstract int sizeOf(@NonNull K key, @NonNull V data);

  @NonNull
  public abstract Class<V> getValueClass();

  @Nullable
  public abstract V decode(@NonNull K key, @NonNull InputStream stream) throws UnsupportedEncodingException;

  public abstract boolean encode(@NonNull K key, @NonNull V data, @NonNull OutputStream stream);

  public static class JsonCodec<K> extends CacheCodec<K, JsonElement> {

    @Override
    public int sizeOf(@NonNull K key, @NonNull JsonElement data) {
      // Size comes from a default MemorySizeEstimator rather than from the serialized length.
      return MemorySizeEstimator.createDefault().sizeOf(data);
    }

    @NonNull
    @Override
    public Class<JsonElement> getValueClass() {
      return JsonElement.class;
    }

    @Nullable
    @Override
    public JsonElement decode(@NonNull K key, @NonNull InputStream stream) throws UnsupportedEncodingException {
      // Reads the stream as UTF-8 JSON text into a tree.
      return new Gson().fromJson(new InputStreamReader(stream, "UTF-8"), JsonElement.class);
    }

    @Override
    public boolean encode(@NonNull K key, @NonNull JsonElement data, @NonNull OutputStream stream) {
      // Closing the buffered wrapper also closes the caller's stream, on success or failure, so
      // the codec owns the stream once it is passed in.
      BufferedOutputStream bos = null;
      try {
        bos = new BufferedOutputStream(stream);
        bos.write(data.toString().getBytes("UTF-8"));
        bos.flush();
      } catch (Throwable e) {
        return false;
      } finally {
        if (bos != null) {
          try {
            bos.close();
          } catch (IOException e) {
            // ignored
          }
        }
      }
      return true;
    }
  }

  public static class BitmapCodec<K> extends CacheCodec<K, Bitmap> {

    @Override
    public int sizeOf(@NonNull K key, @NonNull Bitmap data) {
      // Above KitKat the allocated buffer size is used, which can exceed the pixel bytes for a
      // reused bitmap; older releases report getByteCount.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        return data.getAllocationByteCount();
      }
      return data.getByteCount();
    }

    @NonNull
    @Override
    public Class<Bitmap> getValueClass() {
      return Bitmap.class;
    }

    @Nullable
    @Override
    public Bitmap decode(@NonNull K key, @NonNull InputStream stream) {
      return BitmapFactory.decodeStream(stream);
    }

    @Override
    public boolean encode(@NonNull K key, @NonNull Bitmap data, @NonNull OutputStream stream) {
      try {
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        data.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.flush();
      } catch (Throwable e) {
        return false;
      } finally {
        // The caller's stream is closed here in every case.
        try {
          stream.close();
        } catch (IOException e) {
          //nothing to do
        }
      }
      return true;
    }
  }


}
