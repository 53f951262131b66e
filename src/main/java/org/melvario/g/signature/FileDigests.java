/*
 * Computes message digests of streams and files. computeDigest reads a stream with one algorithm
 * and returns null on any failure. The file methods run the stream through a DigestProcessor from
 * DigestProcessor.create, so the resulting Digest also carries MD5 and SHA-512, and they pair the
 * digests with the file's length.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class FileDigests {
    /**
     * 计算指定输入流,指定摘要算法的摘要
     */
    @Nullable
    public static byte[] computeDigest(final InputStream is, @NonNull final DigestAlgorithm algorithm) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(algorithm.getAlgorithmName());
            final byte[] buffer = new byte[1024];
            int read;
            // Reads 1024 bytes at a time until read returns -1 at the end of the stream; the
            // stream is left open for the caller.
            while ((read = is.read(buffer, 0, 1024)) > 0) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (final Exception ex) {
            return null;
        }
    }

    private static Map<DigestAlgorithm, byte[]> computeDigests(final InputStream is, final Collection<DigestAlgorithm> algorithms) throws IOException {
        final DigestProcessor dp = DigestProcessor.create(algorithms);
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer, 0, 1024)) > 0) {
            dp.accept(buffer, read);
        }

        if (!dp.isDone()) {
            throw new IOException("digest failed");
        }

        // The map holds the requested algorithms plus MD5 and SHA-512.
        return dp.getResult();
    }

    public static Digest digestPath(@NonNull final String path, final Collection<DigestAlgorithm> algorithms) throws IOException {
        return digestFile(new File(path), algorithms);
    }

    public static Digest digestFile(@NonNull final File file, final Collection<DigestAlgorithm> algorithms) throws IOException {
        final InputStream is = new BufferedInputStream(new FileInputStream(file));
        final Map<DigestAlgorithm, byte[]> digests;
        try {
            digests = computeDigests(is, algorithms);
        } finally {
            // Closing in finally releases the file even when reading or digesting throws.
            is.close();
        }
        // The length comes from File.length after reading, not from the number of bytes the
        // processor saw.
        return Digest.create(file.length(), digests);
    }

    /**
     * digest a file to a specify algorithms digest
     */
    public static Digest digestFileWith(@NonNull final File file, final DigestAlgorithm... algorithms) throws IOException {
        return digestFile(file, Arrays.asList(algorithms));
    }

}
