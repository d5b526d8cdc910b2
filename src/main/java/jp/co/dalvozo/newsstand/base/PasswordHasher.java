/*
 * Stretches a salted string through repeated SHA-256 rounds and returns the final digest as
 * lowercase hex.
 */
package jp.co.dalvozo.newsstand.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculates SHA-256 hash of input data.
 */
public class PasswordHasher {

    private static String sha256(final String source) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(source.getBytes());
        final byte[] binary = digest.digest();
        return toHex(binary);
    }

    /**
     * stretch hashing method
     *
     * @param src stretch target
     * @param salt salt string
     * @param stretch stretch count
     * @return stretch result
     */
    public static String stretchHash(String src, String salt, int stretch) {
        // A stretch count of zero or less is rejected, so at least one round always runs.
        if (stretch <= 0) {
            throw new IllegalArgumentException("stretch count must be a positive number.");
        }
        // Each round hashes the previous hex result followed by src+salt, starting from an empty
        // string; with stretch 2 the result is sha256(sha256(src+salt) + src+salt), which is
        // always 64 hex characters.
        src = src.concat(salt);
        String stretchstr = "";
        for(int i = 0; i < stretch; i++){
            try {
                stretchstr = sha256(stretchstr.concat(src));
            }catch(NoSuchAlgorithmException e){
                // If SHA-256 is unavailable, an empty string is returned instead of an exception.
                return "";
            }
        }
        return stretchstr;
    }

    private static String toHex(byte[] data) {
        final StringBuilder builder = new StringBuilder();
        for (byte one : data) {
            // Each byte yields two hex digits, high nibble first; the masks remove sign extension,
            // so byte -1 gives "ff".
            builder.append(Integer.toHexString((one >> 4) & 0xF));
            builder.append(Integer.toHexString((one) & 0xF));
        }
        return builder.toString();
    }

}
