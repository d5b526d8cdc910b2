/*
 * Applies ROT13 to ASCII letters, moving a-m and A-M forward 13 places and n-z and N-Z back 13,
 * and leaves all other characters unchanged. decode runs the same operation, because applying it
 * twice restores the input: "Ab" becomes "No" and then "Ab" again.
 */
package jp.co.dalvozo.newsstand.base;

public class Rot13Codec {
    public static String rot13(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if ((character >= 'a' && character <= 'm') || (character >= 'A' && character <= 'M')) {
                character += 13;
            } else if ((character >= 'n' && character <= 'z') || (character >= 'N' && character <= 'Z')) {
                character -= 13;
            }
            sb.append(character);
        }
        return sb.toString();
    }

    public static String decode(String data) {
        return rot13(data);
    }
}
