/*
 * Lists the cipher choices. Each one pairs a key algorithm name with a Cipher transformation
 * string, a key size and a symmetric flag, and CipherProcessor and RsaCipher read the names and
 * the provider from here when they create ciphers.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import java.security.Provider;
import java.security.Security;

public enum CryptoAlgorithm {
    RSA(false, "RSA", "RSA/ECB/PKCS1Padding", 1024),
    DSA(false, "DSA", "DSA/ECB/PKCS1Padding", 1024),
    ECC(false, "ECC", "ECC/ECB/PKCS1Padding", 1024),
    AES(true, "AES", "AES/CBC/PKCS5Padding", 256);

    /** 密钥加密所使用的算法 */
    private final String keyAlgorithm;

    /** 加密解密时所使用的算法 */
    private final String cryptMode;

    /**
     * Looked up for each constant when the enum initialises. Security.getProvider returns null if
     * no provider named BC is installed, and getProvider then hands out that null.
     */
    private Provider provider = Security.getProvider("BC");

    /** 加密所使用密钥的大小 */
    private final int keySize;

    /** 是否是对称加密算法 */
    private final boolean symmetric;

    CryptoAlgorithm(final boolean symmetric, @NonNull final String keyAlgorithm, @NonNull final String cryptMode, final int keySize) {
        this.symmetric = symmetric;
        this.keyAlgorithm = keyAlgorithm;
        this.cryptMode = cryptMode;
        this.keySize = keySize;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public String getCryptMode() {
        return cryptMode;
    }

    public Provider getProvider() {
        return provider;
    }
}
