/*
 * Checks whether an installed package is signed by a certificate whose MD5 digest, in hex, equals
 * one of two fixed strings. Each signature is hashed in turn and the first match returns true,
 * while an empty name, no signatures or any thrown error gives false.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public final class PackageSignatureChecker {

  /**
   * Matched by exact string equality, so letter case must agree with the encoder's output.
   */
  private static final String[] signatureHashes = {"c04166ee6f19d6fd96a2b48717c0a9b0", "350148cb2542608fc28c7fb369ddfbb7"};

  public static boolean hasKnownSignature(Context ctx, String packageName) {
    boolean result = false;
    if (TextUtils.isEmpty(packageName)) {
      return result;
    }

    try {
      PackageManager pm = ctx.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // at least one signature is required
      if (pi.signatures == null || pi.signatures.length <= 0) {
        return result;
      }

      for (Signature signature : pi.signatures) {
        byte[] signBytes = signature.toByteArray();
        String signHash = null;
        // A null or empty certificate leaves signHash null, which equals never matches, so that
        // signature is skipped.
        if (signBytes != null && signBytes.length != 0) {
          signHash = HexEncoder.encode(DigestUtil.digest("MD5", signBytes));
        }
        for (String knownHash : signatureHashes) {
          if (knownHash.equals(signHash)) {
            return true;
          }
        }
      }
    } catch (Throwable e) {
    }

    return result;
  }

}
