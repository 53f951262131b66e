/*
 * Holds a signed file description: a format version, the expected file length in bytes, and a map
 * from digest algorithm name to digest value. DigestVerifier fills it from decrypted JSON.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DigestManifest implements Serializable {
  private int version;
  private long length;
  @NonNull private HashMap<String, String> digestData;

  public int getVersion() {
    return version;
  }

  public long getLength() {
    return length;
  }

  @NonNull public Map<String, String> getDigestData() {
    return digestData;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DigestManifest that = (DigestManifest) o;

    if (version != that.version) return false;
    if (length != that.length) return false;
    return digestData.equals(that.digestData);

  }

  @Override
  public int hashCode() {
    int result = version;
    // The long length is folded into an int by xoring its high and low 32 bits.
    result = 31 * result + (int) (length ^ (length >>> 32));
    result = 31 * result + digestData.hashCode();
    return result;
  }
}
