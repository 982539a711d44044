/*
 * check() gets the package's signers from PackageManager, using the API that matches the platform
 * version. It turns each signer into a SHA-1 fingerprint string and compares it with the expected
 * text. One matching signer is enough. A failure at any step is logged and ends in false rather
 * than an exception.
 */
package com.ixnozo.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Checks that this package is signed with the expected certificate: the SHA-1 fingerprint of
 * its signing certificate, as upper-case hex bytes joined by ':', must equal the given value.
 */
public class SignCheck {

    private static final String TAG = "SignCheck";

    private final Context context;
    /**
     * Only surrounding spaces are trimmed before comparing, so this must use the exact produced
     * format: upper-case hex pairs joined by ':', 20 pairs and 59 characters in all.
     */
    private final String realCer;

    public SignCheck(Context context, String realCer) {
        this.context = context;
        this.realCer = realCer;
    }

    /**
     * true only when the package has a signing certificate whose fingerprint equals the expected
     * one; false when it differs, is missing or cannot be read.
     */
    public boolean check() {
        // With no expected value nothing can match.
        if (realCer == null) {
            return false;
        }
        String expected = realCer.trim();
        Signature[] signatures = getSignatures();
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        // Returns at the first signer whose fingerprint matches; a signer whose fingerprint cannot
        // be computed yields null and is skipped.
        for (Signature signature : signatures) {
            String fingerprint = getSha1Fingerprint(signature);
            if (fingerprint != null && fingerprint.equals(expected)) {
                return true;
            }
        }
        Log.e(TAG, "signature does not match");
        return false;
    }

    @SuppressWarnings("deprecation")
    private Signature[] getSignatures() {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // From API 28 on, signingInfo replaces the deprecated signatures field;
            // getApkContentsSigners gives the certificates that signed the current package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) {
                    return null;
                }
                return info.signingInfo.getApkContentsSigners();
            }
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
            return null;
        }
    }

    private static String getSha1Fingerprint(Signature signature) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The signature bytes are parsed as an X.509 certificate, and the digest is taken over
            // its encoded form.
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(signature.toByteArray()));
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 0xff makes each byte unsigned before formatting; for example byte
                // -1 becomes 255 and prints as "FF".
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "cannot read signing certificate", e);
            return null;
        }
    }
}
