package org.melvario.g.signature;

import android.support.annotation.NonNull;

/**
 * The message digests that files are summed with, by their java.security names.
 */
public enum DigestAlgorithm {
    MD5("MD5"),
    SHA_256("SHA-256"),
    SHA_512("SHA-512");

    @NonNull
    private final String algorithmName;

    DigestAlgorithm(@NonNull final String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /** The name MessageDigest.getInstance takes */
    @NonNull
    public String getAlgorithmName() {
        return algorithmName;
    }
}
