/*
 * The app's signing certificates, each as the upper-case hex SHA-1 of the certificate.
 */
package sh.galvadex.hgame.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

public class SignTools {
    /** null when the package cannot be read. */
    public static ArrayList<String> getSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From API 28 the signers come from signingInfo; a null signingInfo leaves signatures
            // null, which yields an empty list rather than null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            ArrayList<String> list = new ArrayList<>();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    StringBuilder hex = new StringBuilder();
                    // A new SHA-1 digest is taken per certificate over its encoded bytes.
                    for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
                        // Two upper-case hex digits per byte, so 0x0A becomes "0A" and each
                        // 20-byte digest becomes a 40-character string.
                        hex.append(String.format("%02X", b));
                    }
                    list.add(hex.toString());
                }
            }
            // An empty list means no signers were found; null, from the catch, means the package
            // lookup or hashing failed.
            return list;
        } catch (Exception e) {
            Log.e("SignTools", "no signature", e);
            return null;
        }
    }
}
