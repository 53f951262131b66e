/*
 * Runs a whole stream or byte array through a public-key cipher in one call and returns the joined
 * output. crypt builds the Cipher from the transformation and provider in CryptoAlgorithm, reads
 * the input in pieces the size of the cipher's block, and finishes each piece as a separate
 * operation. loadPublicKey, which CipherProcessor.newAsymmetric also uses, turns a Base64 X.509
 * key into a PublicKey.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.melvario.cache.GrowableBuffer;
import org.melvario.util.ObjectUtils;

public class RsaCipher {
    public static byte[] crypt(@NonNull final byte[] raw, @NonNull final CryptoAlgorithm crypto, @NonNull final String key, final boolean encrypt) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(new ByteArrayInputStream(raw), crypto, key, encrypt);
    }

    public static byte[] crypt(@NonNull final InputStream raw, @NonNull final CryptoAlgorithm crypto, @NonNull final String key, final boolean encrypt) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final PublicKey pk = loadPublicKey(crypto, key);
        final Cipher cipher = Cipher.getInstance(crypto.getCryptMode(), crypto.getProvider());
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, pk);

        int bytesReadInBuffer;

        final int blockSize = cipher.getBlockSize();
        final byte[] buffer = new byte[blockSize];
        final GrowableBuffer sink = new GrowableBuffer();

        // Example with a block size of 128: a 300-byte array is processed as 128, 128 and 44
        // bytes, and the three outputs are appended in order. Any exception from doFinal
        // propagates and ends the call.
        while ((bytesReadInBuffer = raw.read(buffer, 0, blockSize)) > 0) {
            if (bytesReadInBuffer == blockSize) {
                sink.append(cipher.doFinal(buffer));
            } else {
                final byte[] dataCache = new byte[bytesReadInBuffer];
                // The short piece is copied into an exact-size array so that bytes left in the
                // buffer from the previous read are not processed.
                System.arraycopy(buffer, 0, dataCache, 0, bytesReadInBuffer);
                sink.append(cipher.doFinal(dataCache));
            }
        }

        return sink.toByteArray();
    }

    public static PublicKey loadPublicKey(@NonNull final CryptoAlgorithm crypto, @NonNull final String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final byte[] cert_bytes = ObjectUtils.base64Decode(key);
        final KeySpec keySpec = new X509EncodedKeySpec(cert_bytes);
        // The key is parsed as an X.509 SubjectPublicKeyInfo encoding by the default KeyFactory
        // for the key algorithm; the BC provider from CryptoAlgorithm is not used here.
        final KeyFactory keyFactory = KeyFactory.getInstance(crypto.getKeyAlgorithm());
        return keyFactory.generatePublic(keySpec);
    }
}
