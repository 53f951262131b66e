/*
 * Encrypts or decrypts data that arrives in chunks, collects the results in a growable buffer, and
 * runs one complete cipher operation per chunk. The two factory methods build and initialise a
 * Cipher from a CryptoAlgorithm and a Base64 key. The symmetric one also uses the key bytes as the
 * IV, and the asymmetric one gets its public key from RsaCipher.loadPublicKey. A caller passes
 * chunks to accept, then calls isDone to copy the collected bytes out; if a chunk fails, a flag is
 * set and every later accept and isDone returns false.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.melvario.cache.ByteSink;
import org.melvario.cache.GrowableBuffer;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * 加密处理器
 */
public class CipherProcessor implements ByteSink<byte[]> {

    /**
     * Taken from the cipher at construction. Callers should make their read buffer exactly this
     * long, because when a chunk has this length accept passes the whole array to the cipher.
     */
    private final int blockSize;
    @NonNull
    private final Cipher cipher;
    private byte[] output = new byte[0];
    @NonNull
    private final GrowableBuffer sink;
    private boolean finished = false;

    /**
     * A null sink is replaced by a fresh buffer, so sink is never null after construction.
     */
    CipherProcessor(@NonNull final Cipher cipher, @Nullable final GrowableBuffer sink) {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.sink = sink != null ? sink : new GrowableBuffer();
    }

    public static CipherProcessor newSymmetric(@NonNull final CryptoAlgorithm crypto, @NonNull final String key, final boolean encrypt, @Nullable final GrowableBuffer sink) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The key text is URL-safe Base64 without padding, the same form that
        // ObjectUtils.base64Encode produces.
        final byte[] keyBytes = ObjectUtils.base64Decode(key);
        final AlgorithmParameterSpec initParam = new IvParameterSpec(keyBytes);
        final Key keySpec = new SecretKeySpec(keyBytes, crypto.getKeyAlgorithm());
        final Cipher cipher = Cipher.getInstance(crypto.getCryptMode(), crypto.getProvider());
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, initParam);
        return new CipherProcessor(cipher, sink);
    }

    public static CipherProcessor newAsymmetric(@NonNull final CryptoAlgorithm crypto, @NonNull final String key, final boolean encrypt, @Nullable final GrowableBuffer sink) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        final PublicKey pk = RsaCipher.loadPublicKey(crypto, key);
        final Cipher cipher = Cipher.getInstance(crypto.getCryptMode(), crypto.getProvider());
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, pk);
        return new CipherProcessor(cipher, sink);
    }

    @Override
    public boolean accept(@NonNull final byte[] buffer, final int bytesReadInBuffer) {
        if (finished) {
            return false;
        }
        try {
            // Each chunk is finished with its own doFinal, which also returns the cipher to its
            // initialised state for the next chunk. Example with block size 16: chunks of 16, 16
            // and 5 bytes give three separate outputs, appended in that order. The 5-byte chunk is
            // first copied into an exact 5-byte array so that bytes left over from earlier reads
            // are not processed.
            if (bytesReadInBuffer == blockSize) {
                sink.append(cipher.doFinal(buffer));
            } else {
                final byte[] temp = new byte[bytesReadInBuffer];
                System.arraycopy(buffer, 0, temp, 0, bytesReadInBuffer);
                sink.append(cipher.doFinal(temp));
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Once this is set, the processor refuses all further input and nothing clears it.
            finished = true;
            LogUtil.error("EncryptStreamProcessor", "encrypt failed", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isDone() {
        // After a failed accept this returns false and copies nothing; otherwise it copies every
        // byte appended so far and returns true.
        if (finished) {
            return false;
        }
        output = sink.toByteArray();
        return true;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
