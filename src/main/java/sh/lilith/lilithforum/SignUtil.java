/*
 * Hashes the request text as UTF-8 with MD5 and returns it as hex.
 */
package sh.lilith.lilithforum;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Signs the forum server's requests: the lowercase hex MD5 of the text. */
public class SignUtil {
    public static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Lower-case two-digit hex per byte, so the 16-byte digest always becomes 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
