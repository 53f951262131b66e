/*
 * Checks a file against an encrypted digest manifest. The digest is decrypted with the public key
 * and parsed as JSON into a DigestManifest. It is accepted only if its version is no newer than
 * the signature type's, its length matches the file's, it holds every default digest, and each
 * digest it lists equals one freshly computed over the file.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.melvario.util.ObjectUtils;

public class DigestVerifier {
  public static boolean verify(@NonNull String filePath, @NonNull SignatureType signatureType,
    @NonNull String pubKey, @NonNull byte[] encryptedDigest)
    throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final byte[] digestBytes = RsaCipher.crypt(encryptedDigest, signatureType.getCryptAlgorithm(), pubKey, false);
    // Decoding uses the platform default charset.
    final String json = new String(digestBytes);
    final DigestManifest digestManifest = new Gson().fromJson(json, DigestManifest.class);
    if (digestManifest.getVersion() > signatureType.getVersion()) {
      return false;
    }
    if (digestManifest.getLength() != new File(filePath).length()) {
      return false;
    }
    final Map digests = FileDigests.digestPath(
      filePath, signatureType.getDigestAlgorithms()).getDigestData();
    final Map<String, String> stringMap = digestManifest.getDigestData();
    // With SignatureType's defaults this requires MD5 and SHA-512 entries; any extra entries in
    // the manifest are still compared in the next loop.
    for (DigestAlgorithm algorithm : signatureType.defaultDigests()) {
      if (!stringMap.containsKey(algorithm.getAlgorithmName())) {
        return false;
      }
    }
    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
      if (!ObjectUtils.equalsStrings(entry.getValue(), (String) digests.get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }
}
