/*
 * Hashes bytes with a named MessageDigest algorithm such as "MD5". An unknown name throws
 * IllegalArgumentException.
 */
package org.obvabex.common.sysinfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

  public static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }

}
