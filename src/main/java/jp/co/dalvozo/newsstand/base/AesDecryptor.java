/*
 * Decodes a Base64 string and decrypts it with Blowfish in ECB mode with zero padding, using the
 * key string's bytes as the key, then returns the result as a String; the three checked cipher
 * exceptions are rethrown as RuntimeException, so callers only ever see unchecked failures.
 */
package jp.co.dalvozo.newsstand.base;

import android.util.Base64;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import jp.co.dalvozo.newsstand.crypto.BlowfishCipher;
import jp.co.dalvozo.newsstand.crypto.CipherMode;

/**
 * Uses {@link BlowfishCipher} to decrypt encrypted data.
 */
@Deprecated
public class AesDecryptor {

    /**
     * Decrypts encrypted string.
     *
     * @param key Key for decrypting.
     * @param str String encrypted with Base-64.
     * @return Decrypted data.
     */
    public static String decrypt(String key, String str) {
        BlowfishCipher blowfish = new BlowfishCipher(CipherMode.ecb(), BlowfishCipher.Padding.ZERO, key.getBytes());

        byte[] source;
        try {
            source = blowfish.decrypt(Base64.decode(str, Base64.DEFAULT));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }

        // The decrypted bytes become text with the platform default charset, the same one used to
        // turn the key into bytes.
        return new String(source);
    }
}
