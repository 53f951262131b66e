/*
 * Builds a manifest of a file's length and digests, signs it in RSA blocks with a freshly
 * generated publisher key pair, and hands it to DigestVerifier with the base64 public key. The
 * same signed bytes are then checked against another key, against changed file content, and a
 * manifest with a higher version is signed and checked.
 */
package org.melvario.g.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melvario.util.ObjectUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A book's digest file, signed with the publisher's private key, is checked with its public key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DigestVerifierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] sign(KeyPair pair, String manifest) throws Exception {
        CryptoAlgorithm rsa = CryptoAlgorithm.RSA;
        Cipher cipher = Cipher.getInstance(rsa.getCryptMode(), rsa.getProvider());
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        // RsaCipher reads 128-byte blocks: each holds at most 117 bytes of a 1024-bit key's input.
        byte[] raw = manifest.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // For example, a 300-byte manifest is cut into 117, 117 and 66 bytes, giving three
        // 128-byte blocks, 384 bytes in all.
        for (int i = 0; i < raw.length; i += 117) {
            out.write(cipher.doFinal(raw, i, Math.min(117, raw.length - i)));
        }
        return out.toByteArray();
    }

    @Test
    public void signedDigestMatchesFileAndTamperingFails() throws Exception {
        File file = folder.newFile("book.zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("day 1: Lhasa".getBytes(StandardCharsets.UTF_8));
        }
        // The digests use the same algorithms the RSA signature type names, so the manifest
        // matches what verify recomputes.
        Digest digest = FileDigests.digestFile(file, SignatureType.RSA.getDigestAlgorithms());
        // The manifest is built by hand as JSON with version 1, the file length and the digest
        // map.
        String manifest = "{\"version\":1,\"length\":" + file.length() + ",\"digestData\":"
                + new Gson().toJson(digest.getDigestData()) + "}";

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair publisher = generator.generateKeyPair();
        String publicKey = ObjectUtils.base64Encode(publisher.getPublic().getEncoded());
        byte[] signed = sign(publisher, manifest);

        assertTrue(DigestVerifier.verify(file.getPath(), SignatureType.RSA, publicKey, signed));

        // Another key did not sign it.
        KeyPair other = generator.generateKeyPair();
        String otherKey = ObjectUtils.base64Encode(other.getPublic().getEncoded());
        boolean acceptedByOther;
        // A wrong key may make verify throw or return false; both count as rejection.
        try {
            acceptedByOther = DigestVerifier.verify(file.getPath(), SignatureType.RSA, otherKey, signed);
        } catch (Exception expected) {
            acceptedByOther = false;
        }
        assertFalse(acceptedByOther);

        // Same length, other content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // "Lhasa" and "Lhazi" both have 12 bytes, so the length still matches and only the
            // digest can reveal the change.
            out.write("day 1: Lhazi".getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(DigestVerifier.verify(file.getPath(), SignatureType.RSA, publicKey, signed));

        // A manifest of a newer version than the app knows is refused.
        String newer = manifest.replace("\"version\":1", "\"version\":2");
        assertFalse(DigestVerifier.verify(file.getPath(), SignatureType.RSA, publicKey,
                sign(publisher, newer)));
    }
}
