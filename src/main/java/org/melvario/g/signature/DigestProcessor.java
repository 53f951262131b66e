/*
 * Feeds the same byte chunks to several MessageDigest instances at once, keyed by DigestAlgorithm,
 * and counts the bytes seen. accept updates every digest, and isDone finishes them all into a
 * result map that getResult returns. The static create always adds MD5 and SHA-512 to the
 * requested algorithms, while the constructors use only the algorithms they are given.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.melvario.cache.ByteSink;

/**
 * 摘要处理器
 */
public class DigestProcessor implements ByteSink<Map<DigestAlgorithm, byte[]>> {
    @NonNull
    final Map<DigestAlgorithm, MessageDigest> digests;
    private long processedLength;
    private Map<DigestAlgorithm, byte[]> result = null;

    /**
     * A null or unknown algorithm raises Error rather than a checked exception. Duplicates in the
     * collection collapse into one map entry.
     */
    public DigestProcessor(@NonNull final Collection<DigestAlgorithm> algorithms) {
        digests = new HashMap<>();
        processedLength = 0L;
        for (final DigestAlgorithm algorithm : algorithms) {
            if (algorithm == null) {
                throw new Error("Digest algorithm not allow null");
            }
            try {
                digests.put(algorithm, MessageDigest.getInstance(algorithm.getAlgorithmName()));
            } catch (final NoSuchAlgorithmException e) {
                throw new Error("Digest algorithm not exists: " + algorithm.getAlgorithmName(), e);
            }
        }
    }

    public DigestProcessor(@NonNull final Map<DigestAlgorithm, MessageDigest> algorithms) {
        digests = new HashMap<>();
        for (final Map.Entry<DigestAlgorithm, MessageDigest> entry : algorithms.entrySet()) {
            // Every entry is checked before putAll runs, so the map is either copied whole or the
            // constructor throws.
            if (entry == null || entry.getValue() == null) {
                throw new IllegalArgumentException("algorithm or digest is null");
            }
        }
        digests.putAll(algorithms);
        processedLength = 0L;
    }

    public DigestProcessor(@NonNull final DigestAlgorithm... algorithms) {
        this(Arrays.asList(algorithms));
    }

    @NonNull
    public static DigestProcessor create(final Collection<DigestAlgorithm> algorithms) throws IOException {
        final Map<DigestAlgorithm, MessageDigest> digests = new HashMap<>();
        try {
            // System MUST always contains MD5 and SHA-512, no exception
            digests.put(DigestAlgorithm.MD5, MessageDigest.getInstance(DigestAlgorithm.MD5.getAlgorithmName()));
            digests.put(DigestAlgorithm.SHA_512, MessageDigest.getInstance(DigestAlgorithm.SHA_512.getAlgorithmName()));
        } catch (final NoSuchAlgorithmException e) {
            throw new Error("MD5 or SHA-512 digest algorithm not found in this system, it is not allowed. You must change system", e);
        }

        // A requested MD5 or SHA-512 replaces the instance added above with a fresh one under the
        // same key. Unlike the constructors, this method reports a missing requested algorithm as
        // an IOException.
        for (final DigestAlgorithm algorithm : algorithms) {
            try {
                final MessageDigest digest = MessageDigest.getInstance(algorithm.getAlgorithmName());
                digests.put(algorithm, digest);
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException("digest failed, no such digest algorithm: " + algorithm, e);
            }
        }
        return new DigestProcessor(digests);
    }

    @Override
    public boolean accept(@NonNull final byte[] buffer, final int bytesReadInBuffer) {
        // Adds the chunk length to the running total; only the first bytesReadInBuffer bytes of
        // buffer reach the digests.
        processedLength += bytesReadInBuffer;
        for (final MessageDigest digest : digests.values()) {
            digest.update(buffer, 0, bytesReadInBuffer);
        }
        return true;
    }

    @Override
    public boolean isDone() {
        // MessageDigest.digest completes and resets each instance, so a second call to isDone
        // would replace the result with digests of no input. getResult stays null until the first
        // call.
        result = new HashMap<>();
        try {
            for (final Map.Entry<DigestAlgorithm, MessageDigest> entry : digests.entrySet()) {
                result.put(entry.getKey(), entry.getValue().digest());
            }
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * 获取已处理的数据的大小
     */
    public long getProcessedLength() {
        return processedLength;
    }

    @Nullable
    public Map<DigestAlgorithm, byte[]> getResult() {
        return result;
    }
}
