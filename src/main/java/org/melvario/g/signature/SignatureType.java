/*
 * Each constant pairs a crypto algorithm with the digests to compute: the defaults MD5 and SHA-512
 * plus any extras passed. No constant passes extras, so all three use just those two. The version
 * is fixed at 1.
 */
package org.melvario.g.signature;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum  SignatureType {
  RSA(CryptoAlgorithm.RSA),
  DSA(CryptoAlgorithm.DSA),
  ECC(CryptoAlgorithm.ECC);
  private final int version = 1;
  @NonNull private final CryptoAlgorithm cryptAlgorithm;
  @NonNull private final Set<DigestAlgorithm> digestAlgorithms;

  SignatureType(@NonNull CryptoAlgorithm cryptAlgorithm, @NonNull DigestAlgorithm... digestAlgorithms) {
    this.cryptAlgorithm = cryptAlgorithm;
    final Set<DigestAlgorithm> allDigests = defaultDigests();
    allDigests.addAll(Arrays.asList(digestAlgorithms));
    this.digestAlgorithms = Collections.unmodifiableSet(allDigests);
  }

  /**
   * Returns a new mutable set on every call, so the constructor can add to it without sharing
   * state.
   */
  @NonNull public Set<DigestAlgorithm> defaultDigests() {
    Set<DigestAlgorithm> set = new HashSet<>();
    set.add(DigestAlgorithm.MD5);
    set.add(DigestAlgorithm.SHA_512);
    return set;
  }

  public int getVersion() {
    return version;
  }

  @NonNull public CryptoAlgorithm getCryptAlgorithm() {
    return cryptAlgorithm;
  }

  @NonNull public Set<DigestAlgorithm> getDigestAlgorithms() {
    return digestAlgorithms;
  }
}
