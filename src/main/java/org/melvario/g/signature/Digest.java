/*
 * Holds a file length and a map from digest algorithm name to digest bytes, stored as URL-safe
 * unpadded Base64, as a serializable value object. create converts raw bytes keyed by
 * DigestAlgorithm into that string form, and equals compares the length and the decoded bytes.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.melvario.util.ObjectUtils;

/**
 * 文件的摘要
 */
public class Digest implements Serializable {
    public final long length;

    @NonNull
    private final HashMap<String, String> digestData;

    /**
     * 创建一个新的摘要
     *
     * @param length 摘要数据对应的源文件的大小
     * @param digests 摘要数据.
     */
    public Digest(final long length, @NonNull final Map<String, String> digests) {
        this.length = length;
        // The copy keeps later changes to the caller's map out of this object; getDigestData,
        // however, returns this internal map itself.
        this.digestData = new HashMap<>(digests);
    }

    public static Digest create(final long length, @NonNull final Map<DigestAlgorithm, byte[]> digests) {
        final Map<String, String> data = new HashMap<>();
        for (final Map.Entry<DigestAlgorithm, byte[]> entry : digests.entrySet()) {
            data.put(entry.getKey().getAlgorithmName(), ObjectUtils.base64Encode(entry.getValue()));
        }
        return new Digest(length, data);
    }

    /**
     * 取出摘要数据
     */
    @NonNull
    public HashMap<String, String> getDigestData() {
        return digestData;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Digest digest = (Digest) o;

        if (length != digest.length) {
            return false;
        }

        // Only keys present in this object are checked: each must exist in the other object with
        // the same decoded bytes, so entries found only in the other object do not make the result
        // false.
        for (final Map.Entry<String, String> entry : digestData.entrySet()) {
            if (!digest.digestData.containsKey(entry.getKey())) {
                return false;
            }

            final byte[] raw1 = ObjectUtils.base64Decode(entry.getValue());
            final byte[] raw2 = ObjectUtils.base64Decode(digest.digestData.get(entry.getKey()));
            if (!Arrays.equals(raw1, raw2)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit length into an int by XOR of its high and low halves, then mixes in the
        // hash of the Base64 string map.
        int result = (int) (length ^ (length >>> 32));
        result = 31 * result + digestData.hashCode();
        return result;
    }
}
