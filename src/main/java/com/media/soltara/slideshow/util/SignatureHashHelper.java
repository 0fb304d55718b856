/*
 * Hashes the app's signing certificate with a caller-named MessageDigest algorithm and hex-encodes
 * the digest. Any failure, such as an unknown algorithm, yields "".
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureHashHelper {
    /** Hex digest of the app's signing certificate, or "" when it cannot be read. */
    public static String getSignatureHash(Context context, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; an empty array throws here and ends in the
            // catch.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
